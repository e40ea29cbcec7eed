/*
 * Circe codecs for partners. The partner type is written and read by its enumeration value name,
 * and a Partner is derived field by field with its encoded object passed through hashOrdered. The
 * partner id codecs come from UserImplicits.
 */
package pp.util.store

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder}
import pp.util.domain.PartnerModel.{Partner, PartnerType}
import pp.util.store.Implicits._
import pp.util.store.UserImplicits.{partnerIdDecoder, partnerIdEncoder}

object PartnerImplicits {

  implicit val partnerTypeEncoder: Encoder[PartnerType.Value] = Encoder.encodeEnumeration(PartnerType)
  implicit val partnerTypeDecoder: Decoder[PartnerType.Value] = Decoder.decodeEnumeration(PartnerType)

  implicit val partnerCategoryEncoder: Encoder.AsObject[Partner] = deriveEncoder[Partner].mapJsonObject(hashOrdered)
  implicit val partnerDecoder: Decoder[Partner] = deriveDecoder[Partner]
}
