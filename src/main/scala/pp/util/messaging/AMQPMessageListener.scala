package pp.util.messaging

import java.nio.charset.Charset

import akka.actor.ActorSelection
import com.spingo.op_rabbit.{Delivery, ReceiveResult, Subscription, SubscriptionRef}
import io.circe.{Decoder, Error}
import io.circe.parser.decode

import scala.concurrent.duration._
import scala.concurrent.{Await, Promise}

/** Consumes a RabbitMQ queue through the control actor. */
trait AMQPMessageListener {

  def rabbitControl: ActorSelection

  val defaultWaitTimeOut: FiniteDuration = 10.seconds

  /** Subscribes to the queue, bound to the routing keys; each delivery goes to `thunk` with the promise of its result. */
  def eventListener(queueName: String, routingKeys: List[String], thunk: (Promise[ReceiveResult], Delivery) => Unit): SubscriptionRef = {
    val control = Await.result(rabbitControl.resolveOne(defaultWaitTimeOut), defaultWaitTimeOut)
    Subscription.run(control, queueName, routingKeys)(thunk)
  }

  /** Closes the subscription, waiting until it is closed when `block` is set. */
  def closeEventListener(subscriptionRef: SubscriptionRef, block: Boolean): Unit = {
    subscriptionRef.close(defaultWaitTimeOut)
    if (block) Await.result(subscriptionRef.closed, defaultWaitTimeOut)
  }

  /** The body decoded from JSON in its encoding (UTF-8 when none is given). */
  def convert[A](body: Array[Byte], contentType: Option[String], contentEncoding: Option[String])(implicit decoder: Decoder[A]): Either[Error, A] =
    decode[A](new String(body, contentEncoding.map(Charset.forName).getOrElse(Charset.forName("UTF-8"))))
}
