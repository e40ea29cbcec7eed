package pp.util.store

import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.{Decoder, Encoder, HCursor, JsonObject}
import org.joda.time.{DateTime, DateTimeZone}
import pp.util.domain.Common._

/** JSON codecs of the common model, as it is stored and sent. */
object Implicits {

  /** An entity id from the `id` field, with the revision from the sibling `_rev` field. */
  def idDecoder[Id, A](constructor: (A, Option[String]) => Id)(implicit decoder: Decoder[A]): Decoder[Id] =
    (c: HCursor) => for {
      id <- c.as[A]
      rev <- c.up.getOrElse[Option[String]]("_rev")(None)
    } yield constructor(id, rev)

  /** Keys in the order of an immutable Map built from the fields, as the stored documents have them. */
  def hashOrdered(obj: JsonObject): JsonObject = JsonObject.fromMap(obj.toMap)

  implicit val dateTimeEncoder: Encoder[DateTime] = Encoder.encodeString.contramap(_.toDateTime(DateTimeZone.UTC).toString)
  implicit val dateTimeDecoder: Decoder[DateTime] = Decoder.decodeString.emapTry(s => scala.util.Try(DateTime.parse(s)))

  implicit val tenantIdEncoder: Encoder[TenantId] = Encoder.encodeUUID.contramap(_.id)
  implicit val tenantIdDecoder: Decoder[TenantId] = Decoder.decodeUUID.map(TenantId)
  implicit val userIdEncoder: Encoder[UserId] = Encoder.encodeUUID.contramap(_.id)
  implicit val userIdDecoder: Decoder[UserId] = Decoder.decodeUUID.map(UserId)
  implicit val organisationEntityIdEncoder: Encoder[OrganisationEntityId] = Encoder.encodeUUID.contramap(_.id)
  implicit val organisationEntityIdDecoder: Decoder[OrganisationEntityId] = Decoder.decodeUUID.map(OrganisationEntityId)
  implicit val languageEncoder: Encoder[ISO639LanguageCode] = Encoder.encodeString.contramap(_.code)
  implicit val languageDecoder: Decoder[ISO639LanguageCode] = Decoder.decodeString.map(ISO639LanguageCode)
  implicit val countryCodeEncoder: Encoder[ISO3166CountryCode] = Encoder.encodeString.contramap(_.code)
  implicit val countryCodeDecoder: Decoder[ISO3166CountryCode] = Decoder.decodeString.map(ISO3166CountryCode)

  implicit lazy val metaDataEncoder: Encoder[MetaData] = deriveEncoder[MetaData]
  implicit lazy val metaDataDecoder: Decoder[MetaData] = deriveDecoder[MetaData]
  implicit lazy val mailMessageEncoder: Encoder[MailMessage] = deriveEncoder[MailMessage]
  implicit lazy val mailMessageDecoder: Decoder[MailMessage] = deriveDecoder[MailMessage]
}
