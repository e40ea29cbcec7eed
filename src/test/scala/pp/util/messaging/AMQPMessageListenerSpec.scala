/*
 * Tests an AMQP listener trait through a minimal subclass wired to a mocked actor selection,
 * running inside an Akka test actor system that is shut down after all tests. One test checks that
 * closing a subscription calls close with some timeout and then reads its closed future. Another
 * encodes a case class to UTF-8 JSON bytes and expects convert to decode them back. The third
 * stubs resolveOne to return a probe actor and expects eventListener to give a subscription
 * reference.
 */
package pp.util.messaging

import java.nio.charset.StandardCharsets

import akka.actor.{ ActorSelection, ActorSystem }
import akka.testkit.{ TestKit, TestProbe }
import com.spingo.op_rabbit.{ Delivery, ReceiveResult, SubscriptionRef }
import io.circe.Decoder
import org.mockito.Mockito._
import org.mockito.ArgumentMatchers._
import org.scalatest.{ BeforeAndAfterAll, EitherValues }
import org.scalatest.flatspec.AnyFlatSpecLike
import org.scalatest.matchers.should.Matchers
import org.scalatestplus.mockito.MockitoSugar

import scala.concurrent.{ Future, Promise }
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.ExecutionContext.Implicits.global

class AMQPMessageListenerSpec extends TestKit(ActorSystem("listener-test-actor-system")) with AnyFlatSpecLike
  with Matchers with MockitoSugar with EitherValues with BeforeAndAfterAll {

  import io.circe.generic.auto._, io.circe.syntax._

  /**
   * One mock is shared by every test, so stubs set in one test stay in place for the later ones.
   */
  private val mockedRabbitSelection: ActorSelection = mock[ActorSelection]

  class MockAMQPMessageListener(override val rabbitControl: ActorSelection) extends AMQPMessageListener

  override def afterAll(): Unit = TestKit.shutdownActorSystem(system)

  "closeEventListener function" must "invoke close method on subscription reference" in {
    val mockedAMQPMessageListener = new MockAMQPMessageListener(rabbitControl = mockedRabbitSelection)
    val mockedSubscriptionReference = mock[SubscriptionRef]

    // close returns Unit, so it is stubbed with doNothing instead of when(...).thenReturn.
    doNothing().when(mockedSubscriptionReference).close(timeout = any[FiniteDuration])

    // An already completed future lets any wait on closed finish at once instead of hanging the
    // test.
    when(mockedSubscriptionReference.closed).thenReturn(Future {})

    mockedAMQPMessageListener.closeEventListener(subscriptionRef = mockedSubscriptionReference, block = true)

    verify(mockedSubscriptionReference).close(timeout = any[FiniteDuration])
    verify(mockedSubscriptionReference).closed
  }

  "incoming message's body content" must "be successfully decoded" in {
    case class Message(header: Int, body: String)

    val message = Message(header = 1, body = "One")
    val messageBytes = message.asJson.noSpaces.getBytes(StandardCharsets.UTF_8)
    implicit val messageDecoder: Decoder[Message] = io.circe.generic.semiauto.deriveDecoder

    val decoded = new MockAMQPMessageListener(rabbitControl = mockedRabbitSelection)
      .convert(body = messageBytes, contentType = None, contentEncoding = None).right.value

    decoded shouldBe message
  }

  "function event listener" must "successfuly create a subscription reference" in {
    val mockAMQPMessageListener = new MockAMQPMessageListener(rabbitControl = mockedRabbitSelection)
    val mockedActorReference = TestProbe().ref

    // The stub matches only the exact defaultWaitTimeOut value; a call with any other timeout gets
    // Mockito's default null instead of the probe.
    when(mockedRabbitSelection.resolveOne(timeout = mockAMQPMessageListener.defaultWaitTimeOut))
      .thenReturn(Future { mockedActorReference })

    mockAMQPMessageListener.eventListener(
      queueName = "queue-name", routingKeys = List("routing-key"),
      thunk = mock[(Promise[ReceiveResult], Delivery) => Unit]
    ) shouldBe a [SubscriptionRef]

    verify(mockedRabbitSelection).resolveOne(timeout = mockAMQPMessageListener.defaultWaitTimeOut)
  }

}
