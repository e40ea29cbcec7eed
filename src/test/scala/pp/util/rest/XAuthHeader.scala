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

  def userContextWithRoles(r: Set[Role],
                           orgContext: List[OrganisationContext] = List.empty,
                           tenantUUID: TenantId = TenantId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2e52")),
                           user: UserId = UserId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2eb2")),
                           rolesList: List[RoleGroup] = List(Authorization.RoleGroups.Administrator),
                           tenantName: String = "example",
                           iSO639LanguageCode: ISO639LanguageCode = ISO639LanguageCode("en"),
                           userTimeZone: ZoneId = ZoneId.of("CET")) = {
    // Roles go from a Set to a List, so their order in the context is not fixed.
    UserContext(user, tenantName, tenantUUID, rolesList.map(x => x.toString), r.map(x => x.toString).toList, orgContext, iSO639LanguageCode, userTimeZone)
  }

  /**
   * Without a tenantId each call gets a fresh random tenant, so separate headers will not share
   * one unless it is passed. The expires default is 30*60 = 1800.
   */
  def authHeaderForRole(role: Role, tenantId: TenantId = TenantId(UUID.randomUUID()), roleGroups: List[RoleGroup] = List(RoleGroups.Administrator), expires: Int = 30*60): RawHeader = {
    authHeaderForRoles(Set(role), tenantId, roleGroups, expires)
  }

  def authHeaderForRoles(roles: Set[Role], tenantId: TenantId , roleGroups: List[RoleGroup] = List(RoleGroups.Administrator), expires: Int = 30*60, iSO639LanguageCode: ISO639LanguageCode = ISO639LanguageCode("en"), isMFAEnabled: Boolean = false, isMFAValidated: Boolean = false): RawHeader = {
    // The user id is fixed and the time zone falls back to CET. Only roles, tenant, role groups
    // and language vary.
    val userContext = userContextWithRoles(roles, List.empty, tenantId, UserId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2eb2")), roleGroups, "example", iSO639LanguageCode)
    // Records locally the same context the header carries, before the header is returned.
    AuthInfo.setLocalAuthInfo(new AuthInfo(tenantId, userContext))
    RawHeader(PPConfig.authHeaderName, userContext2header(userContext, sharedSecret, expires, isMFAEnabled, isMFAValidated))
  }
}
