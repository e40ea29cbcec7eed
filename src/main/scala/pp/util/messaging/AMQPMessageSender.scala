/*
 * Publishes JSON, text or binary payloads to a single queue by asking the RabbitMQ control actor.
 * Each send returns a future of the broker's confirmation. Every variant sets its content type and
 * goes through `send`, which waits no longer than `confirmTimeout`.
 */
package pp.util.messaging

import java.nio.charset.StandardCharsets

import akka.actor.ActorSelection
import akka.pattern.ask
import akka.util.Timeout
import com.spingo.op_rabbit.Message

import scala.concurrent.Future
import scala.concurrent.duration._

/** Publishes messages through the RabbitMQ control actor and answers the broker's confirmation. */
trait AMQPMessageSender {

  def rabbitSelection: ActorSelection

  /** The queue the messages are published to. */
  def messageQueue: String = "pp.messages"

  /**
   * If no reply arrives within 30 seconds, the future fails with an ask timeout.
   */
  implicit val confirmTimeout: Timeout = Timeout(30.seconds)

  /**
   * `mapTo` fails the future when the actor answers with anything other than a `ConfirmResponse`.
   */
  private def send(message: Message): Future[Message.ConfirmResponse] =
    (rabbitSelection ? message).mapTo[Message.ConfirmResponse]

  /**
   * Sends with no extra headers.
   */
  def sendJsonMessage(json: String): Future[Message.ConfirmResponse] = sendJsonMessage(json, Map.empty[String, String])

  def sendJsonMessage(json: String, headers: Map[String, String]): Future[Message.ConfirmResponse] =
    send(Message.queue(json.getBytes(StandardCharsets.UTF_8), messageQueue)
      .copy(headers = headers, contentType = Some("application/json")))

  def sendTextMessage(text: String): Future[Message.ConfirmResponse] =
    send(Message.queue(text.getBytes(StandardCharsets.UTF_8), messageQueue).copy(contentType = Some("text/plain")))

  def sendBinaryMessage(data: Array[Byte]): Future[Message.ConfirmResponse] =
    send(Message.queue(data, messageQueue).copy(contentType = Some("application/octet-stream")))
}
