/*
 * Tests an AMQP sending trait by mixing it into an actor that turns test requests into JSON, text
 * or binary sends and answers each with a ResponseMessage. The spec creates, once, a router built
 * from configuration plus eight Worker actors named RabbitMQActor0 to RabbitMQActor7, and each
 * test points a fresh sender actor at the router's path. Workers answer every Message with an Ack
 * whose id is the last digit of their own name. The JSON cases turn that id into the reply, so
 * eight distinct replies need eight distinct workers, while the text and binary cases build the
 * reply from the request's own last character.
 */
package pp.util.messaging

import java.nio.charset
import akka.actor.{Actor, ActorPath, ActorSystem, Props}
import akka.routing.FromConfig
import akka.testkit.{ImplicitSender, TestKit}
import com.spingo.op_rabbit.Message
import io.circe.generic.auto._
import io.circe.syntax._
import monix.eval.Coeval
import org.scalatest.BeforeAndAfterAll
import org.scalatest.flatspec.AnyFlatSpecLike
import org.slf4j.LoggerFactory
import org.specs2.matcher.MustMatchers

import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.Success

object Worker {

  /**
   * Props[Worker] builds the actor by reflection, so Worker must keep a no-argument constructor.
   */
  val props: Props = Props[Worker]

}

/**
 * The only purpose of this actor class is to send back a rabbitMQ acknowledgement
 * when it receives a message with content.
 */
class Worker extends Actor {

  private val logger = LoggerFactory.getLogger(Worker.getClass)

  override def receive: Receive = {

    case message: Message =>

      logger.debug(s"Worker actor '$self' with path ${self.path} received a rabbit MQ message with id: ${message.id} and content: '${new String(message.data, charset.Charset.forName("UTF-8"))}'")

      // Takes one trailing character of the name, so RabbitMQActor5 gives id 5; a two-digit index
      // such as 12 would give 2, and a non-digit last character makes toLong throw
      // NumberFormatException.
      val acknowledgement = Message.Ack(self.path.name.takeRight(1).toLong)

      logger.debug(s"Sending back an acknowledgement $acknowledgement to ${sender().path}")

      sender() ! acknowledgement

    case _ =>

      logger.warn(s"Worker actor '$self' received message of unsupported type!")

  }
}

object MockAMQPMessageSender {

  /**
   * Props(new ...) closes over the given system and router path; the tests pass both explicitly
   * instead of relying on implicits.
   */
  def props(implicit actorSystem: ActorSystem, routerPath: ActorPath): Props = Props(new MockAMQPMessageSender)

  case class RequestMessage(message: String)

  case class RequestMessageWithHeaders(message: String, headers: Map[String, String])

  case class TextRequestMessage(text: String)

  case class BinaryRequestMessage(binaryData: Array[Byte])

  case class ResponseMessage(message: String)

}

class MockAMQPMessageSender()(implicit val actorSystem: ActorSystem, routerPath: ActorPath) extends Actor with AMQPMessageSender {

  // We use actorSelection to communicate with the Router instance
  val rabbitSelection = actorSystem.actorSelection(routerPath)

  private val logger = LoggerFactory.getLogger(classOf[MockAMQPMessageSender])

  override def receive: Receive = {

    case requestMessage: MockAMQPMessageSender.RequestMessage =>

      // circe's auto-derived encoder gives, for RequestMessage("request-message-3"), the text
      // {"message":"request-message-3"}.
      val jsonText = requestMessage.asJson.noSpaces
      // sender() must be captured here because inside the onComplete callback it would refer to
      // whatever message the actor is handling then, not this request.
      val currentSender = sender()

      sendJsonMessage(jsonText).onComplete {
        // Only a successful Ack produces a reply; any other outcome sends nothing back, so the
        // test waiting for it would time out.
        case Success(ack: Message.Ack) =>

          logger.debug(s"Received acknowledgement for RabbitMQ message: '$jsonText'")

          val responseMessage = MockAMQPMessageSender.ResponseMessage(s"response-${ack.id}")

          logger.debug(s"Sending back $responseMessage to ${currentSender.path}")

          currentSender ! responseMessage
      }

    case requestMessage @ MockAMQPMessageSender.RequestMessageWithHeaders(_, headers) =>

      // The headers appear both inside the JSON, as {"message":...,"headers":{"a":"b"}}, and as a
      // separate argument to the send.
      val jsonText = requestMessage.asJson.noSpaces
      val currentSender = sender()

      sendJsonMessage(jsonText, headers).onComplete {
        case Success(ack: Message.Ack) =>

          logger.debug(s"Received acknowledgement for RabbitMQ message: '$jsonText'")

          val responseMessage = MockAMQPMessageSender.ResponseMessage(s"response-${ack.id}")

          logger.debug(s"Sending back $responseMessage to ${currentSender.path}")

          currentSender ! responseMessage
      }

    case MockAMQPMessageSender.TextRequestMessage(text) =>

      // The reply is sent at once without waiting on the send's outcome, and its id is the text's
      // last character: "request-message-3" gives "response-3".
      sendTextMessage(text)

      sender() ! MockAMQPMessageSender.ResponseMessage(s"response-${text.takeRight(1)}")

    case MockAMQPMessageSender.BinaryRequestMessage(binaryData) =>

      sendBinaryMessage(binaryData)

      // Uses the last byte as a character, which for an ASCII digit equals the digit itself; the
      // array must hold at least one byte or indexing at length - 1 fails.
      sender() ! MockAMQPMessageSender.ResponseMessage(s"response-${binaryData(binaryData.length - 1).toChar}")

    case _ => logger.warn("MockAMQPMessageSender received an unsupported message!")

  }
}

class AMQPMessageSenderSpec()
  extends TestKit(ActorSystem("test-actor-system"))
    with AnyFlatSpecLike
    with ImplicitSender
    with BeforeAndAfterAll
    with MustMatchers {

  private val logger = LoggerFactory.getLogger(classOf[AMQPMessageSenderSpec])

  implicit val actorSystem: ActorSystem = system

  /**
   * Router and workers sit in one memoized Coeval so the first .value creates them and later tests
   * reuse them; creating actors with the same names again would throw InvalidActorNameException.
   */
  private val routerRoutees: Coeval[(akka.actor.ActorRef, List[akka.actor.ActorRef])] =

    Coeval.zip2(
      Coeval.evalOnce {
        // FromConfig takes the router's kind and routees from the actor system's configuration
        // entry for this actor's path.
        actorSystem.actorOf(FromConfig.props(), "round-robin-router-group-service")
      },
      Coeval.evalOnce {
        List.tabulate(8)(workerIndex => s"RabbitMQActor$workerIndex").map {
          workerName => actorSystem.actorOf(Worker.props, workerName)
        }
      }
    ).memoizeOnSuccess

  /**
   * Terminates the whole test system after the last test, stopping the router and all workers with
   * it.
   */
  override def afterAll(): Unit = {
    // To shutdown all actors in the system
    TestKit.shutdownActorSystem(system)
  }

  "Message sent to AMQPMessageSender" should "be forwarded to one of the workers" in {

    // Calling .value forces both halves of the Coeval, so the workers exist before any message is
    // routed, even though only the router's path is used here.
    val messageSender = actorSystem.actorOf(MockAMQPMessageSender.props(actorSystem, routerPath = routerRoutees.value._1.path))

    ((List.tabulate(8)(requestIndex => s"request-message-$requestIndex")
      .map(requestMessage => MockAMQPMessageSender.RequestMessage(requestMessage)))
      .foreach(requestMessage => messageSender ! requestMessage))

    // expectMsgAllOf ignores arrival order; here each id names the worker that acknowledged, so
    // the set 0 to 7 passes only if the eight requests reached all eight workers.
    expectMsgAllOf(
      MockAMQPMessageSender.ResponseMessage("response-0"),
      MockAMQPMessageSender.ResponseMessage("response-1"),
      MockAMQPMessageSender.ResponseMessage("response-2"),
      MockAMQPMessageSender.ResponseMessage("response-3"),
      MockAMQPMessageSender.ResponseMessage("response-4"),
      MockAMQPMessageSender.ResponseMessage("response-5"),
      MockAMQPMessageSender.ResponseMessage("response-6"),
      MockAMQPMessageSender.ResponseMessage("response-7")
    )
  }

  "Message along with headers sent to AMQPMessageSender" should "be forwarded to one of the workers" in {

    val messageSender = actorSystem.actorOf(MockAMQPMessageSender.props(actorSystem, routerPath = routerRoutees.value._1.path))

    ((List.tabulate(8)(requestIndex => s"request-message-$requestIndex")
      .map(requestMessage => MockAMQPMessageSender.RequestMessageWithHeaders(requestMessage, Map("a" -> "b"))))
      .foreach(requestMessage => messageSender ! requestMessage))

    expectMsgAllOf(
      MockAMQPMessageSender.ResponseMessage("response-0"),
      MockAMQPMessageSender.ResponseMessage("response-1"),
      MockAMQPMessageSender.ResponseMessage("response-2"),
      MockAMQPMessageSender.ResponseMessage("response-3"),
      MockAMQPMessageSender.ResponseMessage("response-4"),
      MockAMQPMessageSender.ResponseMessage("response-5"),
      MockAMQPMessageSender.ResponseMessage("response-6"),
      MockAMQPMessageSender.ResponseMessage("response-7")
    )
  }

  "Text Message sent to AMQPMessageSender" should "be forwarded to one of the workers" in {

    val messageSender = actorSystem.actorOf(MockAMQPMessageSender.props(actorSystem, routerPath = routerRoutees.value._1.path))

    ((List.tabulate(8)(requestIndex => s"request-message-$requestIndex")
      .map(requestMessage => MockAMQPMessageSender.TextRequestMessage(requestMessage)))
      .foreach(requestMessage => messageSender ! requestMessage))

    // These ids come from the request text, not from any worker, so the check passes whichever
    // worker receives each send.
    expectMsgAllOf(
      MockAMQPMessageSender.ResponseMessage("response-0"),
      MockAMQPMessageSender.ResponseMessage("response-1"),
      MockAMQPMessageSender.ResponseMessage("response-2"),
      MockAMQPMessageSender.ResponseMessage("response-3"),
      MockAMQPMessageSender.ResponseMessage("response-4"),
      MockAMQPMessageSender.ResponseMessage("response-5"),
      MockAMQPMessageSender.ResponseMessage("response-6"),
      MockAMQPMessageSender.ResponseMessage("response-7")
    )
  }

  "Binary Message sent to AMQPMessageSender" should "be forwarded to one of the workers" in {

    val messageSender = actorSystem.actorOf(MockAMQPMessageSender.props(actorSystem, routerPath = routerRoutees.value._1.path))

    ((List.tabulate(8)(requestIndex => s"request-message-$requestIndex")
      .map(requestMessage => MockAMQPMessageSender.BinaryRequestMessage(requestMessage.getBytes)))
      .foreach(requestMessage => messageSender ! requestMessage))

    // getBytes uses the platform default charset, which encodes the trailing ASCII digit as a
    // single byte of the same value.
    expectMsgAllOf(
      MockAMQPMessageSender.ResponseMessage("response-0"),
      MockAMQPMessageSender.ResponseMessage("response-1"),
      MockAMQPMessageSender.ResponseMessage("response-2"),
      MockAMQPMessageSender.ResponseMessage("response-3"),
      MockAMQPMessageSender.ResponseMessage("response-4"),
      MockAMQPMessageSender.ResponseMessage("response-5"),
      MockAMQPMessageSender.ResponseMessage("response-6"),
      MockAMQPMessageSender.ResponseMessage("response-7")
    )
  }

}
