/*
 * Tests how a BaseRoute-based route, wrapped in its rejection and exception handlers, reports
 * malformed JSON bodies. The route has two POST endpoints, one decoding a flat case class and one
 * a nested one. Each test posts a body through the route test kit and checks the status. Decoding
 * failures must return 400, with a message that lists every missing field by its JSON path.
 */
package pp.util.rest

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.Materializer
import io.circe.generic.auto._
import io.circe.syntax._
import io.circe.JsonObject
import org.scalatest.matchers.should.Matchers
import org.scalatest.{BeforeAndAfterEach, OptionValues}
import org.scalatest.wordspec.AnyWordSpec
import org.scalatestplus.mockito.MockitoSugar
import pp.util.PPConfig

class BaseRouteTest extends AnyWordSpec with Matchers with MockitoSugar with ScalatestRouteTest with PPConfig
    with BeforeAndAfterEach with OptionValues with PPCirceSupport {

  case class Item(name: String, id: String)
  case class Test(name: String)
  case class TestObject(items: List[Item], it: Int)

  val testRoute = new BaseRoute with SprayJsonSupport with PPCirceSupport {
    override val sharedSecret: String = PPConfig.sharedSecret
    // Uses the test kit's materializer, so the route's stream stages run on the same one as the
    // test requests.
    override val materializer: Materializer = BaseRouteTest.this.materializer
    // Entity decoding failures become rejections, and requestServiceRejectionHandler turns them
    // into the 400 responses with a "msg" field that the tests inspect.
    val route              = handleRejections(requestServiceRejectionHandler) {
      handleExceptions(exceptionHandler) {
        pathPrefix(V1_PATH / "test") {
            post {
              entity(as[Test]) { test =>
                complete(StatusCodes.OK)
              }
            }
          } ~
          pathPrefix("testobject") {
            post {
              entity(as[TestObject]) { testObject =>
                complete(StatusCodes.OK)
              }
            }
          }
      }
    }

    override def auditor: Auditor = NoopAuditor
  }

  "Test route" should {

    "return success" in {
        Post("/v1/test/", Test("one")) ~>
        testRoute.route ~> check {
        status shouldBe StatusCodes.OK
      }
    }

    "throw exception when requested with wrong field name" in {
      // "nme" replaces "name", so decoding Test fails and the reported path is ".name".
      Post("/v1/test/", JsonObject.fromMap(Map("nme" -> "test".asJson))) ~>
        testRoute.route ~> check {
        assert(response.entity.asInstanceOf[HttpEntity.Strict].data.utf8String
          .contains("\"msg\":\"Invalid request. This can be caused by blank required fields or invalid data: .name\""))
        status shouldBe StatusCodes.BadRequest
      }
    }

    // missing fields of a nested object are reported by their path
    "throw exception for nested object when requested with incomplete object" in {
      Post("/testobject/", JsonObject.fromMap(Map("items" ->
        List(JsonObject.fromMap(Map("name" -> "test".asJson)),
          JsonObject.fromMap(Map("name" -> "test".asJson, "id" -> "test".asJson))).asJson))) ~>
        testRoute.route ~> check {
          // The first item lacks id and top-level "it" is absent, giving ".items[0].id,.it". The
          // second, complete item adds nothing.
          assert(response.entity.asInstanceOf[HttpEntity.Strict].data.utf8String
            .contains("\"msg\":\"Invalid request. This can be caused by blank required fields or invalid data: .items[0].id,.it\""))
          status shouldBe StatusCodes.BadRequest
        }
    }

    "throw exception for nested object when requested with wrong object " in {
      Post("/testobject/", JsonObject.fromMap(Map("items" ->
        List(JsonObject.fromMap(Map("ne" -> "test".asJson))).asJson))) ~>
        testRoute.route ~> check {
        // The only item has just an unknown key, so both its fields are listed, followed by ".it".
        assert(response.entity.asInstanceOf[HttpEntity.Strict].data.utf8String
          .contains("\"msg\":\"Invalid request. This can be caused by blank required fields or invalid data: .items[0].name,.items[0].id,.it\""))
        status shouldBe StatusCodes.BadRequest
      }
    }
  }

}
