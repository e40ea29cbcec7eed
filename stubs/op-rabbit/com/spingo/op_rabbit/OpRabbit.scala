/*
 * Stand-in for op-rabbit (com.spingo.op_rabbit), which is not published for Scala 2.13.
 * A small working replacement with only the members this library and its tests call: messages with
 * publisher confirms, deliveries, subscriptions and a RabbitControl actor that does the AMQP work
 * through com.rabbitmq:amqp-client.
 */
package com.spingo.op_rabbit

import java.util.concurrent.atomic.AtomicLong

import akka.actor.{Actor, ActorRef, Props}
import com.rabbitmq.client.{AMQP, Channel, Connection, ConnectionFactory, DefaultConsumer, Envelope}

import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success}

/** Where a message goes: an exchange ("" is the default one) and a routing key. */
final case class Publisher(exchange: String, routingKey: String)

/** A message to publish; RabbitControl answers its sender with `Message.Ack(id)` or `Message.Nack(id)`. */
final case class Message(data: Array[Byte],
                         publisher: Publisher,
                         headers: Map[String, String] = Map.empty,
                         contentType: Option[String] = None,
                         id: Long = Message.nextId())

object Message {
  private val ids = new AtomicLong()
  def nextId(): Long = ids.incrementAndGet()

  sealed trait ConfirmResponse { def id: Long }
  final case class Ack(id: Long) extends ConfirmResponse
  final case class Nack(id: Long) extends ConfirmResponse

  def queue(data: Array[Byte], queue: String): Message = Message(data, Publisher("", queue))
}

/** A message that reached a consumer. */
final case class Delivery(consumerTag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte])

/** What a handler makes of a delivery: acknowledged, or rejected (and requeued when asked). */
sealed trait ReceiveResult
object ReceiveResult {
  case object Ack extends ReceiveResult
  final case class Nack(requeue: Boolean) extends ReceiveResult
}

/** A running subscription. */
trait SubscriptionRef {
  /** Stops consuming; `closed` completes once the consumer is cancelled. */
  def close(timeout: FiniteDuration): Unit
  def closed: Future[Unit]
}

object Subscription {
  final case class Subscribe(queueName: String, routingKeys: List[String], handler: (Promise[ReceiveResult], Delivery) => Unit,
                             subscription: Ref)
  final case class Unsubscribe(subscription: Ref)

  final class Ref(control: ActorRef) extends SubscriptionRef {
    private[op_rabbit] val closedPromise: Promise[Unit] = Promise[Unit]()
    override def close(timeout: FiniteDuration): Unit = control ! Unsubscribe(this)
    override def closed: Future[Unit] = closedPromise.future
  }

  /** Asks the control actor to declare the queue, bind its routing keys on `amq.topic` and consume it. */
  def run(control: ActorRef, queueName: String, routingKeys: List[String])(handler: (Promise[ReceiveResult], Delivery) => Unit): SubscriptionRef = {
    val ref = new Ref(control)
    control ! Subscribe(queueName, routingKeys, handler, ref)
    ref
  }
}

object RabbitControl {
  def props(host: String, port: Int, user: String, password: String): Props = {
    val factory = new ConnectionFactory()
    factory.setHost(host)
    factory.setPort(port)
    factory.setUsername(user)
    factory.setPassword(password)
    Props(new RabbitControl(factory))
  }
}

/** Publishes messages with confirms and runs subscriptions on one AMQP connection. */
class RabbitControl(factory: ConnectionFactory) extends Actor {
  import Subscription._

  private lazy val connection: Connection = factory.newConnection()
  private lazy val publishChannel: Channel = {
    val channel = connection.createChannel()
    channel.confirmSelect()
    channel
  }
  private var consumers = Map.empty[Ref, (Channel, String)]

  override def postStop(): Unit = if (connection.isOpen) connection.close()

  override def receive: Receive = {
    case message: Message =>
      val properties = new AMQP.BasicProperties.Builder()
        .headers(message.headers.map { case (k, v) => k -> (v: AnyRef) }.asJava)
        .contentType(message.contentType.orNull)
        .build()
      val confirmed = scala.util.Try {
        publishChannel.basicPublish(message.publisher.exchange, message.publisher.routingKey, properties, message.data)
        publishChannel.waitForConfirms(10000)
      }
      sender() ! (if (confirmed.getOrElse(false)) Message.Ack(message.id) else Message.Nack(message.id))

    case Subscribe(queueName, routingKeys, handler, ref) =>
      val channel = connection.createChannel()
      channel.queueDeclare(queueName, true, false, false, null)
      routingKeys.foreach(key => channel.queueBind(queueName, "amq.topic", key))
      implicit val ec: ExecutionContext = context.dispatcher
      val tag = channel.basicConsume(queueName, false, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, properties: AMQP.BasicProperties, body: Array[Byte]): Unit = {
          val result = Promise[ReceiveResult]()
          handler(result, Delivery(tag, envelope, properties, body))
          result.future.onComplete {
            case Success(ReceiveResult.Ack)      => channel.basicAck(envelope.getDeliveryTag, false)
            case Success(ReceiveResult.Nack(rq)) => channel.basicReject(envelope.getDeliveryTag, rq)
            case Failure(_)                      => channel.basicReject(envelope.getDeliveryTag, false)
          }
        }
      })
      consumers += ref -> (channel -> tag)

    case Unsubscribe(ref) =>
      consumers.get(ref).foreach { case (channel, tag) =>
        channel.basicCancel(tag)
        channel.close()
      }
      consumers -= ref
      ref.closedPromise.trySuccess(())
  }
}

