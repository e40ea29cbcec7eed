/*
 * Test helper that builds a UserContext from roles plus defaults and turns it into a signed auth
 * header. authHeaderForRole wraps authHeaderForRoles, which builds the context through
 * userContextWithRoles, records it as local AuthInfo, and then encodes it with the shared secret.
 * Expiry defaults to 30*60, which is 1800.
 */
package pp.util.rest

import java.time.ZoneId
import java.util.UUID

import akka.http.scaladsl.model.headers.RawHeader
import pp.util.PPConfig
import pp.util.domain.Common.{ISO639LanguageCode, TenantId, UserId}
import pp.util.authorization.Authorization.Role
import pp.util.authorization.Authorization.RoleGroup
import pp.util.authorization.Authorization.RoleGroups
import pp.util.authorization.{Authorization, OrganisationContext, UserContext}
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo
import pp.util.rest.directives.XHeaderAuthDirectives.userContext2header

/**
  * Generates the auth header for a user context with the given roles.
  */
object XAuthHeader {

  def sharedSecret: String = PPConfig.sharedSecret
  def authHeaderName: String = PPConfig.authHeaderName

  /**
   * Roles and groups are stored as their toString values. The role Set becomes a List, so its
   * order follows the set's iteration order.
   */
  def userContextWithRoles(roles: Set[Role],
                           organisationContexts: List[OrganisationContext] = List.empty,
                           tenantId: TenantId = TenantId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2e52")),
                           userId: UserId = UserId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2eb2")),
                           userGroups: List[RoleGroup] = List(Authorization.RoleGroups.Administrator),
                           tenantName: String = "example",
                           languageCode: ISO639LanguageCode = ISO639LanguageCode("en"),
                           userTimeZone: ZoneId = ZoneId.of("CET")) = {
    UserContext(userId, tenantName, tenantId, userGroups.map(x => x.toString), roles.map(x => x.toString).toList, organisationContexts, languageCode, userTimeZone)
  }

  /**
   * The default tenantId is a fresh random UUID on each call, so two calls without one get
   * different tenants.
   */
  def authHeaderForRole(role: Role, tenantId: TenantId = TenantId(UUID.randomUUID()), roleGroups: List[RoleGroup] = List(RoleGroups.Administrator), expires: Int = 30*60): RawHeader = {
    authHeaderForRoles(Set(role), tenantId, roleGroups, expires)
  }

  def authHeaderForRoles(roles: Set[Role], tenantId: TenantId , roleGroups: List[RoleGroup] = List(RoleGroups.Administrator), expires: Int = 30*60, languageCode: ISO639LanguageCode = ISO639LanguageCode("en"), isMFAEnabled: Boolean = false, isMFAValidated: Boolean = false): RawHeader = {
    // The user id, tenant name and time zone (the CET default) are fixed here; only roles, tenant,
    // groups and language vary.
    val userContext = userContextWithRoles(roles, List.empty, tenantId, UserId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2eb2")), roleGroups, "example", languageCode)
    // This sets the local AuthInfo before the header is built, so code that reads it sees this
    // same context.
    AuthInfo.setLocalAuthInfo(new AuthInfo(tenantId, userContext))
    // isMFAEnabled and isMFAValidated default to false and only affect the encoded header value.
    RawHeader(PPConfig.authHeaderName, userContext2header(userContext, sharedSecret, expires, isMFAEnabled, isMFAValidated))
  }
}
