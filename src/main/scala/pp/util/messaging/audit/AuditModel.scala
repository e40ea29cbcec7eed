/*
 * Defines the audit record carried over messaging and its JSON codecs. The id is written as a bare
 * UUID string, and the user agent as its enumeration name, e.g. "direct_api". Encoding is written
 * by hand so that null fields are left out. Decoding is derived, so absent optional fields come
 * back as None.
 */
package pp.util.messaging.audit

import java.util.UUID

import io.circe.generic.semiauto.deriveDecoder
import io.circe.syntax._
import io.circe.{Decoder, Encoder, Json}
import pp.util.domain.Common.MetaData
import pp.util.store.Implicits._

object AuditModel {

  final case class AuditMessageId(id: UUID)

  object UserAgentType extends Enumeration {
    /**
     * These names are the strings in the JSON, so renaming one changes what is written and stops
     * older messages from decoding.
     */
    val web_application, direct_api = Value
  }

  final case class AuditMessage(id: AuditMessageId,
                                requestId: Option[String],
                                metadata: MetaData,
                                messageType: String,
                                action: Option[String],
                                category: Option[String],
                                path: String,
                                method: String,
                                message: Option[Json],
                                userAgent: UserAgentType.Value)

  object AuditMessageImplicits {
    /**
     * Writes the UUID alone, not an object with an `id` field; the decoder below reads the same
     * shape.
     */
    implicit val auditMessageIdEncoder: Encoder[AuditMessageId] = Encoder.encodeUUID.contramap(_.id)
    implicit val auditMessageIdDecoder: Decoder[AuditMessageId] = Decoder.decodeUUID.map(AuditMessageId)
    implicit val userAgentEncoder: Encoder[UserAgentType.Value] = Encoder.encodeEnumeration(UserAgentType)
    implicit val userAgentDecoder: Decoder[UserAgentType.Value] = Decoder.decodeEnumeration(UserAgentType)

    /** Fields without a value are left out. */
    implicit val auditMessageEncoder: Encoder[AuditMessage] = Encoder.instance { m =>
      // `dropNullValues` removes top-level null fields. A None `action`, or a `message` of
      // Some(Json.Null), disappears and decodes back as None.
      Json.obj(
        "id" -> m.id.asJson,
        "requestId" -> m.requestId.asJson,
        "metadata" -> m.metadata.asJson,
        "messageType" -> m.messageType.asJson,
        "action" -> m.action.asJson,
        "category" -> m.category.asJson,
        "method" -> m.method.asJson,
        "path" -> m.path.asJson,
        "message" -> m.message.asJson,
        "userAgent" -> m.userAgent.asJson).dropNullValues
    }
    /**
     * The derived decoder expects the same field names that the encoder writes.
     */
    implicit val auditMessageDecoder: Decoder[AuditMessage] = deriveDecoder[AuditMessage]
  }
}
