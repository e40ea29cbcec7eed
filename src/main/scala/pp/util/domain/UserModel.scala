/*
 * Models platform users and their short reference form. A User holds login data, role groups,
 * organisations, language, status and counters. Its defaults describe a registered
 * English-language user with no roles, no organisations and zero counts. UserSubset carries only
 * the id and names and compares by id.
 */
package pp.util.domain

import org.joda.time.DateTime
import pp.util.authorization.Authorization.RoleGroup
import pp.util.domain.Common.{EqualByIdentifier, ISO639LanguageCode, UserId}
import pp.util.domain.OrganisationModel.OrganisationSubset
import pp.util.domain.PartnerModel.PartnerId

object UserModel {

  object UserStatus extends Enumeration {
    /**
     * A User defaults to Registered, not Invited, so code that creates an invited user has to set
     * the status itself.
     */
    val Invited, Registered, Blocked = Value
  }

  /** A user; `lastLogin` is kept by the sign-in flow and is only written when known. */
  final case class User(id: UserId,
                        email: String,
                        firstName: Option[String] = None,
                        lastName: Option[String] = None,
                        password: Option[String] = None,
                        additionalEmail: Option[String] = None,
                        workPhone: Option[String] = None,
                        mobile: Option[String] = None,
                        roles: List[RoleGroup] = List.empty,
                        organisations: List[OrganisationSubset] = List.empty,
                        language: ISO639LanguageCode = ISO639LanguageCode("en"),
                        status: UserStatus.Value = UserStatus.Registered,
                        partner: Option[PartnerId] = None,
                        externalUserId: Option[String] = None,
                        failedLoginAttempt: Int = 0,
                        reInvitationAttempt: Int = 0,
                        loginWithPasswordCount: Int = 0,
                        bypassSSO: Boolean = false,
                        isMFAConfigured: Boolean = false,
                        ssoUserPasswordStatus: Option[String] = None,
                        passwordUpdatedDate: Option[DateTime] = None,
                        lastLogin: Option[String] = None,
                        _rev: Option[String] = None,
                        _deleted: Boolean = false)

  final case class UserSubset(id: UserId,
                              firstName: Option[String] = None,
                              lastName: Option[String] = None,
                              _rev: Option[String] = None,
                              _deleted: Boolean = false) extends EqualByIdentifier {
    /**
     * Equality and hash follow the UserId alone, so a subset with changed names, revision or
     * deletion flag still matches the original in sets and lookups.
     */
    def identifier: Any = id
  }
}
