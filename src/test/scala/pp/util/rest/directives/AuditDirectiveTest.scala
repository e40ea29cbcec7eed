/*
 * Tests the auditing done by postWithRole, which is expected to report each authorised POST to an
 * Auditor before the inner route runs. Most cases build a small route around a Mockito Auditor and
 * use Mockito to check which arguments reach processMessage: the method, the path, and the request
 * body only when it is JSON. One case checks that a body that can be read only once still reaches
 * the inner route after it has been audited. The last case swaps in an AMQPAuditor whose target is
 * a TestProbe, then decodes the message it publishes to check the user agent and the access token
 * id.
 */
package pp.util.rest.directives

import java.util.UUID

import akka.actor.ActorSelection
import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model._
import akka.http.scaladsl.model.headers.RawHeader
import akka.http.scaladsl.server._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.scaladsl.{Sink, Source}
import akka.testkit.TestProbe
import akka.util.ByteString
import com.spingo.op_rabbit.Message
import io.circe.parser._
import org.mockito.ArgumentMatchers
import org.mockito.Mockito._
import org.scalatest.concurrent.Eventually
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.{BeforeAndAfterEach, PrivateMethodTester}
import org.scalatestplus.mockito.MockitoSugar
import pp.util.authorization.Authorization.{Role, RoleGroups, Roles}
import pp.util.authorization.UserContext
import pp.util.domain.Common._
import pp.util.messaging.audit.AuditModel.UserAgentType
import pp.util.messaging.audit.AuditModel.AuditMessageImplicits._
import pp.util.rest.directives.AuditDirectiveTest._
import pp.util.rest.directives.XHeaderAuthDirectives._
import pp.util.rest.{AMQPAuditor, Auditor, BaseRoute, XAuthHeader}
import pp.util.PPConfig
import spray.json.JsValue

class AuditDirectiveTest extends AnyWordSpec with Matchers with MockitoSugar with ScalatestRouteTest with PPConfig
    with BeforeAndAfterEach with Eventually with PrivateMethodTester {

  /**
   * The route's own member is also called materializer, so this alias lets the anonymous BaseRoute
   * set it without referring to itself.
   */
  val mat = materializer
  val testProbe = TestProbe()(system)
  /**
   * An empty path selects the probe itself, so everything AMQPAuditor sends lands in testProbe,
   * where the last test reads it.
   */
  val probeSelection = ActorSelection(testProbe.ref, "")
  val auditor = new AMQPAuditor(probeSelection)
  /**
   * A single mock is shared by all tests, so it must be cleared between them.
   */
  val mockAuditor = mock[Auditor]

  /**
   * Without this reset, calls left over from earlier tests would satisfy or break the verify and
   * never() checks.
   */
  override def beforeEach() = reset(mockAuditor)

  /**
   * Builds a fresh route around the given Auditor, so the same route shape can run with either the
   * mock or the AMQP auditor.
   */
  def testRoute(auditorInp: Auditor) = new BaseRoute with SprayJsonSupport {
    val sharedSecret = PPConfig.sharedSecret
    val materializer = mat

    val testRoute: Route = {
      handleRejections(requestServiceRejectionHandler) {
        handleExceptions(exceptionHandler) {
          pathPrefix(V1_PATH / "test") {
            // Only this directive emits audit events. The inner route just returns 204, so any
            // audit call comes from the wrapper.
            postWithRole(fromRole(Roles.CreateEditOrganisation), "usermanagement.adduser", "usermanagement") { _ =>
              complete(HttpResponse(StatusCodes.NoContent))
            }
          }
        }
      }
    }
    def auditor: Auditor = auditorInp
    }

  "the Audit directive" should {
    "send a message when a usercontext is present" in {
      Post("/v1/test/").addHeader(xAuthHeader) ~> testRoute(mockAuditor).testRoute ~> check {

        // The "example" argument matches the string given to userContextWithRoles in the companion
        // object. The path has no leading slash and there is no body, so the body argument must be
        // None.
        verify(mockAuditor).processMessage(
          ArgumentMatchers.any[UserContext],
          ArgumentMatchers.eq("example"),
          ArgumentMatchers.eq(Some("usermanagement.adduser")),
          ArgumentMatchers.eq(Some("usermanagement")),
          ArgumentMatchers.eq("v1/test/"),
          ArgumentMatchers.eq("POST"),
          ArgumentMatchers.eq(None),
          ArgumentMatchers.any[Option[String]]
        )

        status shouldBe StatusCodes.NoContent
      }
    }

    "not send a message when the usercontext can't be determined" in {
      // With no X-Auth header there is no user context, so no audit call of any shape may happen.
      Post("/v1/test/") ~> testRoute(mockAuditor).testRoute ~> check {

        verify(mockAuditor, never()).processMessage(
          ArgumentMatchers.any[UserContext],
          ArgumentMatchers.eq("example"),
          ArgumentMatchers.eq(Some("usermanagement.adduser")),
          ArgumentMatchers.eq(Some("usermanagement")),
          ArgumentMatchers.any[String],
          ArgumentMatchers.any[String],
          ArgumentMatchers.any[Option[String]],
          ArgumentMatchers.any[Option[String]]
        )
      }
    }

    "pass the body if present and content-type is application/json" in {
      Post("/v1/test/").withEntity(ContentTypes.`application/json`, "{\"msg\": \"data\" }").addHeader(xAuthHeader) ~> testRoute(mockAuditor).testRoute ~> check {

        // The body is read as a stream and may be audited after the response is done, so the check
        // is retried until it passes or times out.
        eventually {
          verify(mockAuditor).processMessage(
            ArgumentMatchers.any[UserContext],
            ArgumentMatchers.eq("example"),
            ArgumentMatchers.eq(Some("usermanagement.adduser")),
            ArgumentMatchers.eq(Some("usermanagement")),
            ArgumentMatchers.eq("v1/test/"),
            ArgumentMatchers.eq("POST"),
            ArgumentMatchers.eq(Some("{\"msg\": \"data\" }")),
            ArgumentMatchers.any[Option[String]]
          )
        }
        status shouldBe StatusCodes.NoContent
      }
    }

    "ignore the body if present but content-type isn't application/json" in {
      // The same JSON text sent as text/plain must be dropped, so the content type decides this,
      // not the bytes.
      Post("/v1/test/").withEntity(ContentTypes.`text/plain(UTF-8)`, "{\"msg\": \"data\" }").addHeader(xAuthHeader) ~> testRoute(mockAuditor).testRoute ~> check {

        verify(mockAuditor).processMessage(
          ArgumentMatchers.any[UserContext],
          ArgumentMatchers.eq("example"),
          ArgumentMatchers.eq(Some("usermanagement.adduser")),
          ArgumentMatchers.eq(Some("usermanagement")),
          ArgumentMatchers.eq("v1/test/"),
          ArgumentMatchers.eq("POST"),
          ArgumentMatchers.eq(None),
          ArgumentMatchers.any[Option[String]]
        )

        status shouldBe StatusCodes.NoContent
      }
    }

    "hand the inner route the body it audited when the body can be read only once" in {
      val json = "{\"msg\":\"data\"}"
      // A served request's body is a stream with one reader, as this publisher is.
      val readOnce = Source.fromPublisher(Source.single(ByteString(json)).runWith(Sink.asPublisher(fanout = false)))
      val echoRoute = new BaseRoute with SprayJsonSupport {
        val sharedSecret = PPConfig.sharedSecret
        val materializer = mat
        def auditor: Auditor = mockAuditor
        val route: Route = postWithRole(fromRole(Roles.CreateEditOrganisation), "usermanagement.adduser", "usermanagement") { _ =>
          entity(as[JsValue])(body => complete(StatusCodes.Created -> body))
        }
      }.route

      // The declared length is json.length, which equals the byte count only because the text is
      // ASCII.
      Post("/v1/test/").withEntity(HttpEntity(ContentTypes.`application/json`, json.length.toLong, readOnce)).addHeader(xAuthHeader) ~> echoRoute ~> check {
        status shouldBe StatusCodes.Created
        // Echoing the parsed body back proves the inner route got the same bytes the auditor
        // consumed.
        responseAs[String] shouldBe json
        verify(mockAuditor).processMessage(
          ArgumentMatchers.any[UserContext],
          ArgumentMatchers.eq("example"),
          ArgumentMatchers.eq(Some("usermanagement.adduser")),
          ArgumentMatchers.eq(Some("usermanagement")),
          ArgumentMatchers.eq("v1/test/"),
          ArgumentMatchers.eq("POST"),
          ArgumentMatchers.eq(Some(json)),
          ArgumentMatchers.any[Option[String]]
        )
      }
    }

    "when auth token has token identifier verify that the user agent has direct api value in audit message" in {

      // the audit message must carry the direct api user agent and the token id of the header
      def verify(m: Message): Boolean = {

        // Each byte is mapped to one char, which decodes this ASCII JSON correctly.
        val data = parse(m.data.map(_.toChar).mkString)

        // Each .get throws when a field is missing or won't decode, and that error escapes the
        // guard and fails the test.
        data.toOption.get.hcursor.downField("userAgent").as[UserAgentType.Value].toOption.get == UserAgentType.direct_api &&
          data.toOption.get.hcursor.downField("metadata").downField("userContext").downField("accessTokenId").as[UUID].toOption.get == tokenId
      }

      // A real AMQPAuditor is used here so the serialized message can be inspected, not just the
      // call arguments.
      Post("/v1/test/").addHeader(headerWithAccessToken) ~> testRoute(auditor).testRoute ~> check {
        status shouldBe StatusCodes.NoContent
        // This waits for the default timeout until a message arrives and checks it against the
        // guard.
        testProbe.expectMsgPF() {
          case auditMessage: Message if verify(auditMessage) => auditMessage
        }
      }
    }

  }}

object AuditDirectiveTest {

  import cats.syntax.option._

  val xAuthHeader = XAuthHeader.authHeaderForRole(Roles.CreateEditOrganisation)

  /**
   * A new id on each run means a match can only come from the header built below.
   */
  val tokenId = UUID.randomUUID()
  val userContext = XAuthHeader.userContextWithRoles(
    Set[Role](Roles.CreateEditOrganisation),
    List.empty,
    TenantId(UUID.randomUUID()),
    UserId(UUID.fromString("130f0af7-c2db-47ac-994c-a506bc4b2eb2")),
    List(RoleGroups.PrivacyOfficer),
    "example",
    ISO639LanguageCode("en")
  )
  /**
   * The base context gets this run's accessTokenId before it is signed with the shared secret and
   * placed under the configured auth header name.
   */
  val headerWithAccessToken = RawHeader(PPConfig.authHeaderName, userContext2header(userContext.copy(accessTokenId = tokenId.some), XAuthHeader.sharedSecret, 10, false, false))
}
