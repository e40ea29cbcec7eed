/*
 * Probes whether the services a service depends on answer. Each check returns a `Try` that
 * succeeds only when the service was reached within a three-second limit. The plain socket check
 * and the mail check share `connected`, which opens a socket, runs one step on it and closes it.
 * The ArangoDB and RabbitMQ checks go through their client libraries. Errors thrown inside any
 * check, timeouts included, come back as a `Failure` rather than escaping the call.
 */
package pp.util.health

import java.io.{BufferedReader, InputStreamReader}
import java.net.{InetSocketAddress, Socket}

import com.arangodb.ArangoDB
import com.rabbitmq.client.ConnectionFactory
import org.slf4j.{Logger, LoggerFactory}

import scala.util.{Try, Using}

/** Whether the services a service depends on answer. */
object Checks {

  val logger: Logger = LoggerFactory.getLogger(getClass)

  /**
   * Used for connecting and, in the mail check, for reading too; 3000 milliseconds is three
   * seconds.
   */
  private val TimeoutMillis = 3000

  /**
   * `Using` closes the socket after `use` returns or throws. A refused connection, a connect
   * timeout or an error inside `use` all end as a `Failure`.
   */
  private def connected[A](host: String, port: Int)(use: Socket => A): Try[A] =
    Using(new Socket()) { socket =>
      socket.connect(new InetSocketAddress(host, port), TimeoutMillis)
      use(socket)
    }

  def checkSocketConnection(host: String, port: Int): Try[Unit] = connected(host, port)(_ => ())

  /** Signs in to ArangoDB and asks for its version. */
  def checkArangoDBConnection(host: String, port: Int, user: String, password: String): Try[Unit] = Try {
    val arangoDB = new ArangoDB.Builder().host(host, port).user(user).password(password).timeout(TimeoutMillis).build()
    // `shutdown` runs even when `getVersion` throws, so the client is released, and the error
    // still reaches the surrounding `Try`.
    try arangoDB.getVersion finally arangoDB.shutdown()
    ()
  }

  /** Opens and closes an AMQP connection. */
  def checkRabbitMQConnection(host: String, port: Int, user: String, password: String): Try[Unit] = Try {
    val factory = new ConnectionFactory()
    factory.setHost(host)
    factory.setPort(port)
    factory.setUsername(user)
    factory.setPassword(password)
    factory.setConnectionTimeout(TimeoutMillis)
    factory.newConnection().close()
  }

  /** Reads the SMTP greeting, which must be a 220 reply. */
  def checkMailServerConnection(host: String, port: Int): Try[Unit] =
    connected(host, port) { socket =>
      // Without a read timeout, a server that accepts the connection but never sends a greeting
      // would block `readLine` with no limit.
      socket.setSoTimeout(TimeoutMillis)
      val greeting = new BufferedReader(new InputStreamReader(socket.getInputStream)).readLine()
      // A null greeting means the server closed the connection before sending a line. "220 ready"
      // passes, while "554 no service" or null fails.
      if (greeting == null || !greeting.startsWith("220")) throw new IllegalStateException(s"Unexpected SMTP greeting: $greeting")
    }
}
