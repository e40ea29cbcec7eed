/*
 * Circe codecs for users and user subsets, along with the role group, user status and partner id
 * codecs that PartnerImplicits imports from here. Encoders are derived and their objects passed
 * through hashOrdered. Decoders are derived under a configuration that fills absent fields from
 * case class defaults, and they read Int fields from numbers or from numeric text.
 */
package pp.util.store

import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredDecoder
import io.circe.generic.semiauto.deriveEncoder
import io.circe.{Decoder, Encoder}
import pp.util.authorization.Authorization.{RoleGroup, RoleGroups}
import pp.util.domain.PartnerModel.PartnerId
import pp.util.domain.UserModel.{User, UserStatus, UserSubset}
import pp.util.store.Implicits._
import pp.util.store.OrganisationImplicits.{organisationSubsetDecoder, organisationSubsetEncoder}

object UserImplicits {

  /**
   * The only effect of withDefaults is that the configured decoders for User and UserSubset use a
   * field's default value when the field is missing. Field names stay as they are.
   */
  private implicit val configuration: Configuration = Configuration.default.withDefaults

  /** Counters may be stored as numbers or as numeric text. */
  private implicit val lenientIntDecoder: Decoder[Int] = Decoder.decodeInt or Decoder.decodeString.emap(_.toIntOption.toRight("Int"))

  implicit val roleGroupEncoder: Encoder[RoleGroup] = Encoder.encodeEnumeration(RoleGroups)
  implicit val roleGroupDecoder: Decoder[RoleGroup] = Decoder.decodeEnumeration(RoleGroups)
  implicit val userStatusEncoder: Encoder[UserStatus.Value] = Encoder.encodeEnumeration(UserStatus)
  implicit val userStatusDecoder: Decoder[UserStatus.Value] = Decoder.decodeEnumeration(UserStatus)
  /**
   * A PartnerId is written as its bare UUID string, not as an object wrapping the id. Decoding
   * rebuilds the wrapper from that string.
   */
  implicit val partnerIdEncoder: Encoder[PartnerId] = Encoder.encodeUUID.contramap(_.id)
  implicit val partnerIdDecoder: Decoder[PartnerId] = Decoder.decodeUUID.map(PartnerId)

  /**
   * A null lastLogin is dropped from the object entirely, before hashOrdered runs. An absent key
   * and any non-null value go through unchanged.
   */
  implicit val userEncoder: Encoder.AsObject[User] = deriveEncoder[User].mapJsonObject { user =>
    hashOrdered(if (user("lastLogin").exists(_.isNull)) user.remove("lastLogin") else user)
  }
  implicit val userDecoder: Decoder[User] = deriveConfiguredDecoder[User]

  implicit val userSubsetEncoder: Encoder.AsObject[UserSubset] = deriveEncoder[UserSubset].mapJsonObject(hashOrdered)
  implicit val userSubsetDecoder: Decoder[UserSubset] = deriveConfiguredDecoder[UserSubset]
}
