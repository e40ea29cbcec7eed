/*
 * Tests the request-id directives by running two small routes through the Akka HTTP route testkit.
 * Each route calls determineRequestId, then reads the request info set for the current thread and
 * passes its id to a Mockito mock. Verifying that mock shows the id was there and which value it
 * had. The second route also wraps appendRequestId and writes two log lines, so its tests compare
 * the response header with the mock argument and with the captured log output.
 */
package pp.util.rest.directives

import java.io.ByteArrayOutputStream

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.{ActorMaterializer, Materializer}
import org.mockito.ArgumentMatchers.{any, eq => argEq}
import org.mockito.Mockito.{reset, times, verify}
import org.scalatest.matchers.should.Matchers
import org.scalatestplus.mockito.MockitoSugar
import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.{BeforeAndAfterEach, OptionValues}
import org.slf4j.LoggerFactory
import pp.util.rest.directives.RequestContextDirective.{appendRequestId, determineRequestId, RequestIdHeader, RequestInfo}
import pp.util.PPConfig
import pp.util.rest.{Auditor, BaseRoute, NoopAuditor}

object RequestIdDirectiveTest {
  val defaultOutputStream = new ByteArrayOutputStream
}

class RequestIdDirectiveTest
    extends AnyWordSpec
    with Matchers
    with MockitoSugar
    with ScalatestRouteTest
    with PPConfig
    with BeforeAndAfterEach
    with OptionValues {
  val log     = LoggerFactory.getLogger(classOf[RequestIdDirectiveTest])
  /**
   * Reuses the testkit's materializer as an implicit, so the anonymous route below can override
   * its own materializer with the same one.
   */
  implicit val mat: ActorMaterializer = materializer
  val serviceMock = mock[CheckId]

  trait CheckId {
    def logId(requestId: String): Unit
  }

  /**
   * Clears recorded calls before each test, so times(1) counts only calls made by the current
   * request.
   */
  override def beforeEach: Unit = {
    reset(serviceMock)
  }

  val testRoute = new BaseRoute with SprayJsonSupport {
    override val sharedSecret: String = PPConfig.sharedSecret
    override implicit val materializer: Materializer = mat

    override def auditor: Auditor = NoopAuditor

    val testDetermineRoute =
      handleRejections(requestServiceRejectionHandler) {
        handleExceptions(ExceptionHandler(exceptionHandler)) {
          pathPrefix(V1_PATH / "test") {
            determineRequestId {
              // The mock is called only if request info is present for this thread, so the later
              // verify fails if determineRequestId did not set it.
              RequestInfo.getLocalRequestInfo.foreach(req => serviceMock.logId(req.requestId))
              complete(NoContent)
            }
          }
        }
      }

    val testSetResponseHeaderRoute = {
      handleRejections(requestServiceRejectionHandler) {
        handleExceptions(ExceptionHandler(exceptionHandler)) {
          pathPrefix(V1_PATH / "test") {
            determineRequestId {
              appendRequestId {
                RequestInfo.getLocalRequestInfo.foreach(req => serviceMock.logId(req.requestId))
                log.info("Msg 1")
                log.info("Msg 2")
                complete(NoContent)
              }
            }
          }
        }
      }
    }
  }

  "the request id directive" should {
    "set a message in the context and make it available on the thread" in {
      Get("/v1/test/") ~> testRoute.testDetermineRoute ~> check {
        verify(serviceMock, times(1)).logId(any[String])
        status shouldBe NoContent
      }
    }
    "set an id on the response" in {
      Get("/v1/test/") ~> testRoute.testSetResponseHeaderRoute ~> check {
        val headerResponse = header(RequestIdHeader.name)
        val returnedId = headerResponse.value.value()
        returnedId should not be empty
        // Ties the id seen inside the route to the one returned in the header, proving both are
        // the same value.
        verify(serviceMock, times(1)).logId(argEq(returnedId))
        status shouldBe NoContent
      }
    }
    "log requests to the log file using the request id" in {
      Get("/v1/test/") ~> testRoute.testSetResponseHeaderRoute ~> check {
        val headerResponse = header(RequestIdHeader.name)
        val returnedId = headerResponse.value.value()
        // Reads everything written to the shared buffer so far, decoded with the platform default
        // charset.
        val loggedInfo = RequestIdDirectiveTest.defaultOutputStream.toString
        // The returned id is used as a regex and must match exactly four times in the captured
        // output.
        returnedId.r.findAllMatchIn(loggedInfo).length should be(4)
      }
    }
  }
}
