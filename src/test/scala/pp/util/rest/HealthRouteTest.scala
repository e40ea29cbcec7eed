/*
 * Tests the health endpoint by mixing HealthRoute into a stub whose checkHealth returns a preset
 * future of check results, then sending GET /v1/health through the route testkit. An empty result
 * sequence is expected to give 200 with a passing JSON body, and a sequence of failures 503 with a
 * failing body listing each exception message. Both expected bodies embed PPConfig.serviceUUID and
 * the stub's serviceName.
 */
package pp.util.rest

import java.io.IOException

import org.scalatest.matchers.should
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.Materializer
import org.scalatest.wordspec.AnyWordSpec
import org.scalatestplus.mockito.MockitoSugar
import pp.util.PPConfig

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global
import scala.util.{Failure, Try}

class HealthRouteTest extends AnyWordSpec with should.Matchers with MockitoSugar with ScalatestRouteTest with PPConfig {
  import HealthRouteTest._

  /**
   * Both members of the implicit parameter list are passed explicitly, and the thunk returns the
   * same already-started future on every call.
   */
  val healthGood = new DummyRoute()(materializer, () => noErrorCheck)
  val healthBad = new DummyRoute()(materializer, () => errorsCheck)

  "the health check" should {
    "return a 200 and a passing message when no errors are found" in {

      Get("/v1/health") ~> healthGood.healthRoute ~> check {
        status shouldBe OK
        responseAs[String] shouldBe goodResult
      }
    }

    "return a 503 and a failing message when errors are found" in {

      Get("/v1/health") ~> healthBad.healthRoute ~> check {
        status shouldBe ServiceUnavailable
        responseAs[String] shouldBe badResult
      }
    }
  }
}

object HealthRouteTest {

  /**
   * sharedSecret and auditor have defaults, so the tests supply only the materializer and the
   * check function.
   */
  class DummyRoute(implicit val materializer : Materializer, healthFunction: () => Future[Seq[Try[Unit]]], val sharedSecret: String = PPConfig.sharedSecret, val auditor: Auditor = NoopAuditor) extends HealthRoute {
    def checkHealth(): Future[Seq[Try[Unit]]] = {
      healthFunction()
    }

    val servicePath = "testservice"
    val serviceName = "test-service"
  }

  val noErrorCheck: Future[Seq[Try[Unit]]] = Future(Seq.empty)

  val errorsCheck: Future[Seq[Failure[Nothing]]] = Future(Seq(Failure(new IOException("Something went wrong")), Failure(new IllegalArgumentException("And something else as well"))))

  val goodResult =
    s"""{"name":"Service Health Check","output":[],"serviceId":"${PPConfig.serviceUUID}","serviceName":"test-service","status":"passing"}"""

  /**
   * The output array holds the messages in the same order as the failures in errorsCheck.
   */
  val badResult =
    s"""{"name":"Service Health Check","output":["Something went wrong","And something else as well"],"serviceId":"${PPConfig.serviceUUID}","serviceName":"test-service","status":"failing"}"""
}
