/*
 * Defines who makes a request and the circe codec for storing it. The encoder writes only the
 * user, tenant, role lists and optional token id. Language, time zone and organisation contexts
 * are left out, so a decoded context always gets their defaults.
 */
package pp.util.authorization

import java.time.ZoneId
import java.util.UUID

import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._
import pp.util.domain.Common.{ISO639LanguageCode, TenantId, UserId}
import pp.util.store.Implicits._

final case class OrganisationContext(organisationId: UUID, organisationIds: List[UUID])

/** Who makes a request: user, tenant, role groups, fine grained roles and session settings. */
final case class UserContext(userId: UserId,
                             tenantName: String,
                             tenantId: TenantId,
                             roles: List[String],
                             fineGrainedRoles: List[String] = List.empty,
                             organisationContexts: List[OrganisationContext] = List.empty,
                             language: ISO639LanguageCode = ISO639LanguageCode("en"),
                             timeZone: ZoneId = ZoneId.of("CET"),
                             accessTokenId: Option[UUID] = None)

object UserContext {

  /** The stored form: identity and roles, and the access token id when there is one. */
  implicit val userContextEncoder: Encoder[UserContext] = Encoder.instance { uc =>
    // The token id field is appended only when defined, so a context without one encodes with five
    // fields rather than with a null.
    Json.fromFields(List(
      "userId" -> uc.userId.asJson,
      "tenantName" -> uc.tenantName.asJson,
      "tenantId" -> uc.tenantId.asJson,
      "roles" -> uc.roles.asJson,
      "fineGrainedRoles" -> uc.fineGrainedRoles.asJson) ++ uc.accessTokenId.map(id => "accessTokenId" -> id.asJson))
  }

  implicit val userContextDecoder: Decoder[UserContext] = Decoder.instance { c =>
    for {
      userId <- c.get[UserId]("userId")
      tenantName <- c.get[String]("tenantName")
      tenantId <- c.get[TenantId]("tenantId")
      roles <- c.get[List[String]]("roles")
      // A document lacking this field decodes with an empty list instead of failing.
      fineGrainedRoles <- c.getOrElse[List[String]]("fineGrainedRoles")(List.empty)
      // Circe's Option decoder turns a missing or null field into None, which matches the encoder
      // leaving the field out.
      accessTokenId <- c.get[Option[UUID]]("accessTokenId")
    } yield UserContext(userId, tenantName, tenantId, roles, fineGrainedRoles, accessTokenId = accessTokenId)
  }
}
