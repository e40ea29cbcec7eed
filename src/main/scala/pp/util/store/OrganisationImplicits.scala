/*
 * Holds the circe codecs of the organisation model as its documents are stored. Encoders are
 * derived, and then reshaped: members drop null fields, while subsets and organisations get their
 * keys reordered by hashOrdered. Decoders are derived under a configuration that fills fields
 * missing from a document with the case class defaults. Countries are written and read by their
 * code under the "id" field.
 */
package pp.util.store

import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredDecoder
import io.circe.generic.semiauto.deriveEncoder
import io.circe.{Decoder, Encoder}
import pp.util.domain.OrganisationModel._
import pp.util.store.Implicits._

object OrganisationImplicits {

  /**
   * With defaults on, a field absent from the document takes the default value of its case class
   * parameter rather than failing the decode.
   */
  private implicit val configuration: Configuration = Configuration.default.withDefaults

  /** A country document is keyed by its code. */
  implicit val countryEncoder: Encoder[Country] = Encoder.forProduct2("id", "name")(c => (c.code, c.name))
  /**
   * Reads id and name in that order into Country.apply, mirroring the code and name the encoder
   * writes.
   */
  implicit val countryDecoder: Decoder[Country] = Decoder.forProduct2("id", "name")(Country.apply)

  /**
   * Enumeration values travel as their names, so a name the enumeration lacks fails to decode.
   */
  implicit val organisationEntityTypeEncoder: Encoder[OrganisationEntityType.Value] = Encoder.encodeEnumeration(OrganisationEntityType)
  implicit val organisationEntityTypeDecoder: Decoder[OrganisationEntityType.Value] = Decoder.decodeEnumeration(OrganisationEntityType)

  /**
   * Absent optional fields are left out of the document instead of being written as null.
   */
  implicit val organisationMemberEncoder: Encoder[OrganisationMember] = deriveEncoder[OrganisationMember].mapJson(_.dropNullValues)
  implicit val organisationMemberDecoder: Decoder[OrganisationMember] = deriveConfiguredDecoder[OrganisationMember]

  implicit val organisationSubsetEncoder: Encoder.AsObject[OrganisationSubset] = deriveEncoder[OrganisationSubset].mapJsonObject(hashOrdered)
  implicit val organisationSubsetDecoder: Decoder[OrganisationSubset] = deriveConfiguredDecoder[OrganisationSubset]

  /** The country is stored as a relation, so it is not part of the document. */
  implicit val organisationEncoder: Encoder.AsObject[Organisation] =
    // The country is removed before the keys are reordered, so the stored document has none.
    deriveEncoder[Organisation].mapJsonObject(organisation => hashOrdered(organisation.remove("country")))
  implicit val organisationDecoder: Decoder[Organisation] = deriveConfiguredDecoder[Organisation]
}
