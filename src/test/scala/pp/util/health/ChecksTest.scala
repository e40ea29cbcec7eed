/*
 * Integration tests for the health checks in Checks and SwiftCheck, run against live services.
 * Every service check except Swift goes through anyCheck with "localhost" and a service host name,
 * so it passes when at least one host answers. doCheck runs the per-host calls in parallel as a
 * Monix Task, folds their Try results into an Option[Unit] and waits at most ten seconds. The
 * Swift checks are called directly, and their Try is inspected.
 */
package pp.util.health

import cats.Foldable
import monix.execution.Scheduler.Implicits.global
import org.scalatest._
import org.scalatest.matchers.should._
import org.scalatest.wordspec._
import pp.util.PPConfig
import scala.concurrent.duration._
import scala.util.Try
import cats.implicits._

class ChecksTest extends AnyWordSpec with Matchers with OptionValues with TryValues {

  private def allCheck(hosts: Seq[String], fn: String => Try[Unit]) = doCheck(true, hosts, fn)
  /**
   * anyCheck folds with reduce, so an empty host list throws instead of returning None.
   */
  private def anyCheck(hosts: Seq[String], fn: String => Try[Unit]) = doCheck(false, hosts, fn)

  // With shouldShortCircuit every host has to succeed, otherwise a single successful host is enough
  private def doCheck(shouldShortCircuit: Boolean, hosts: Seq[String], fn: String => Try[Unit]): Option[Unit] = {
    import monix.eval._

    // Task.wander runs fn for each host in parallel and keeps the results in host order; toOption
    // drops the failure detail. In the all branch, sequence_ gives Some(()) only if every entry is
    // Some, so [Some, None] gives None. In the any branch, each pair is concatenated and collapsed
    // back to one Option, so [None, Some] gives Some(()).
    val cancellableFuture = (
      if (shouldShortCircuit)
        Task
          .wander(hosts.toList)(hostName => Task(fn(hostName)))
          .map(listOfTries => listOfTries.map(_.toOption))
          .map(listOfTries => Foldable[List].sequence_(listOfTries))
      else
        Task
          .wander(hosts.toList)(hostName => Task(fn(hostName)))
          .map(listOfTries => listOfTries.map(_.toOption).reduce(_ ++ _ reduceLeftOption[Unit] { case _ => () }))
    ).runToFuture

    try {
      import scala.concurrent.Await

      // Only TimeoutException is caught, so an exception that fn throws, instead of returning as a
      // Failure, is rethrown here and fails the test.
      Await.result(cancellableFuture, 10.seconds)
    } catch {
      case (x: java.util.concurrent.TimeoutException) =>
        Checks.logger.error("Failed to resolve the future")
        // The still-running Task is cancelled and None is returned, so a host that hangs reads as
        // a failed check.
        cancellableFuture.cancel()
        None
    }
  }

  "the socket health check" should {
    val arangoDbHostName = "arangodb"
    // Currying with the host list fixed leaves a function that takes only the per-host check and
    // returns the Option[Unit].
    val verifyForHosts   = (anyCheck(_: Seq[String], _: String => Try[Unit])).curried(Seq("localhost", arangoDbHostName))

    "be succesful when connecting to an existing poty" in {
      // .value from OptionValues fails the test when the result is None.
      verifyForHosts(hostName => Checks.checkSocketConnection(hostName, 8529)).value should be(())
    }

    "fail when connecting to an non-existing  port" in {
      // Port 7418 is expected to have no listener on either host, so both calls fail and the fold
      // gives None.
      verifyForHosts(hostName => Checks.checkSocketConnection(hostName, 7418)) shouldBe None
    }

  }

  "the arangodb health check" should {
    val arangoDbUserName = "root"
    val arangoDbPassword = "<ARANGODB_PASSWORD>"
    val arangoDbHostName = "arangodb"
    val verifyForHosts   = (anyCheck(_: Seq[String], _: String => Try[Unit])).curried(Seq("localhost", arangoDbHostName))

    "be succesful when connecting to an existing arangodb host" in {
      verifyForHosts(
        hostName => Checks.checkArangoDBConnection(hostName, 8529, arangoDbUserName, arangoDbPassword)
      ).value should be(())
    }

    "fail when connecting to an non-existing arangodb port" in {
      verifyForHosts(
        hostName => Checks.checkArangoDBConnection(hostName, 7418, arangoDbUserName, arangoDbPassword)
      ) shouldBe None
    }

    "fail when connecting with an incorrect username and password" in {
      // The port is correct but the credentials are wrong, so the test expects
      // checkArangoDBConnection to report the rejected login as a failure.
      verifyForHosts(hostName => Checks.checkArangoDBConnection(hostName, 8529, "unknown", "unknown")) shouldBe None
    }

  }

  "the rabbitmq health check" should {
    val rabbitMQUserName = "admin"
    val rabbitMQPassword = "admin"
    val rabbitMQHostName = "rabbitmq"
    val verifyForHosts   = (anyCheck(_: Seq[String], _: String => Try[Unit])).curried(Seq("localhost", rabbitMQHostName))

    "be succesful when connecting to an existing rabbitmq host" in {
      verifyForHosts(
        hostName => Checks.checkRabbitMQConnection(hostName, 5672, rabbitMQUserName, rabbitMQPassword)
      ).value should be(())
    }

    "fail when connecting to an incorrect rabbitmq port" in {
      verifyForHosts(
        hostName => Checks.checkRabbitMQConnection(hostName, 5675, rabbitMQUserName, rabbitMQPassword)
      ) shouldBe None
    }

    "fail when connecting to an incorrect rabbitmq username/password" in {
      verifyForHosts(hostName => Checks.checkRabbitMQConnection(hostName, 5672, "unknown", "unknown")) shouldBe None
    }

  }

  "the mailserver health check" should {
    val mailserverHostName = "mailserver"
    val verifyForHosts     = (anyCheck(_: Seq[String], _: String => Try[Unit])).curried(Seq("localhost", mailserverHostName))

    "be successful when connecting to the correct mail server host and port" in {
      verifyForHosts(hostName => Checks.checkMailServerConnection(hostName, 1025)).value should be(())
    }

    "fail when connecting to the incorrect mailport" in {
      verifyForHosts(hostName => Checks.checkMailServerConnection(hostName, 1024)) shouldBe None
    }
  }

  "the swift health check" should {
    "be succesful when connecting to an correct endpoint" in {
      // Endpoint and credentials come from PPConfig, and the check runs once with no fan-out over
      // hosts.
      val result = SwiftCheck.checkSwiftConnection(
        PPConfig.swiftAuthenticationUrl,
        PPConfig.swiftUser,
        PPConfig.swiftPassword
      )
      // success.value from TryValues fails the test with the exception when the Try is a Failure.
      result.success.value should be(())
    }

    "fail when connecting to an incorrect endpoint" in {
      val result =
        SwiftCheck.checkSwiftConnection("http://swift:8080/auth/v2.0", "unknow", "unknown")
      // Only failure is asserted, so any exception type satisfies this test.
      result.isFailure should be(true)
    }
  }
}
