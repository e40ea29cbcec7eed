/*
 * Builds an `AuditMessage` from a request's user context and details. It is published as compact
 * UTF-8 JSON to the audit queue by telling the control actor. No confirmation is awaited, so
 * `processMessage` returns once the message is handed over.
 */
package pp.util.rest

import java.nio.charset.StandardCharsets
import java.util.UUID

import akka.actor.ActorSelection
import com.spingo.op_rabbit.Message
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import org.joda.time.{DateTime, DateTimeZone}
import pp.util.PPConfig
import pp.util.authorization.UserContext
import pp.util.domain.Common.MetaData
import pp.util.messaging.audit.AuditModel.{AuditMessage, AuditMessageId, UserAgentType}
import pp.util.messaging.audit.AuditModel.AuditMessageImplicits._

/** Sends each audit message as JSON to the RabbitMQ control actor, for the audit queue. */
class AMQPAuditor(actorSelection: ActorSelection) extends Auditor {

  override def processMessage(userContext: UserContext, tenantName: String, action: Option[String], category: Option[String],
                              path: String, method: String, body: Option[String], requestId: Option[String]): Unit = {
    // `messageType` is the category, or "audit" when there is none. A body that parses is kept as
    // JSON; otherwise it is kept as a JSON string, so "not json" becomes "\"not json\"". A context
    // with an access token id counts as a direct API call.
    val auditMessage = AuditMessage(
      AuditMessageId(UUID.randomUUID()),
      requestId,
      MetaData(DateTime.now(DateTimeZone.UTC), Some(userContext), Some(userContext.tenantId), tenantName, Some(PPConfig.ppEnv)),
      category.getOrElse("audit"),
      action,
      category,
      path,
      method,
      body.map(text => parse(text).getOrElse(Json.fromString(text))),
      if (userContext.accessTokenId.isDefined) UserAgentType.direct_api else UserAgentType.web_application)
    actorSelection ! Message.queue(auditMessage.asJson.noSpaces.getBytes(StandardCharsets.UTF_8), AMQPAuditor.AuditQueue)
  }
}

object AMQPAuditor {
  val AuditQueue: String = "audit"
}
