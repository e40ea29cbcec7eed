package pp.util.token

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.numeric.Greater
import eu.timepit.refined.refineV
import io.circe.Decoder
import io.circe.generic.semiauto.deriveDecoder
import io.circe.parser.decode
import pdi.jwt.{JwtCirce, JwtOptions}
import shapeless.nat._0

/** Payloads of the JWT tokens that the platform hands out. */
trait JWTToken {

  /** The payload of an invitation token; `exp` is in seconds since the epoch. */
  final case class InvitationJWTTokenPayload(iss: String,
                                             aud: String,
                                             sub: String,
                                             exp: Refined[Long, Greater[_0]],
                                             tenant_id: String,
                                             tenant_uuid: String,
                                             email_id: String,
                                             user_id: Option[String],
                                             organisation: Option[List[String]],
                                             roles: List[String],
                                             is_mfa_enabled: Boolean,
                                             is_mfa_validated: Boolean,
                                             is_mfa_configured: Boolean,
                                             language_code: String) {
    def hasExpired(): Boolean = exp.value * 1000 < System.currentTimeMillis()
  }

  private implicit val positiveLongDecoder: Decoder[Refined[Long, Greater[_0]]] =
    Decoder.decodeLong.emap(refineV[Greater[_0]](_))

  /** One organisation may be given as a plain string. */
  private implicit val organisationsDecoder: Decoder[List[String]] =
    Decoder.decodeList[String] or Decoder.decodeString.map(List(_))

  private implicit val invitationPayloadDecoder: Decoder[InvitationJWTTokenPayload] = deriveDecoder

  /** The payload of the token, read without checking its signature or expiry; None when it does not decode. */
  def extractPayload(token: String Refined NonEmpty): Option[InvitationJWTTokenPayload] =
    JwtCirce.decode(token.value, JwtOptions(signature = false, expiration = false)).toOption
      .flatMap(claim => decode[InvitationJWTTokenPayload](claim.toJson).toOption)
}
