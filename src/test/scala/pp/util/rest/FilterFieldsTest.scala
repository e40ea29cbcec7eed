/*
 * Tests the response-shaping directives a route gets from BaseRoute and PPCirceSupport, using a
 * dummy route that serves fixed users and students over GET. filterFields drops named keys from
 * the JSON a route completes with, and maskFieldsConditionally overwrites values at JSON paths
 * when a flag in the same object is true. Each test sends a request through the dummy route and
 * compares the exact response body.
 */
package pp.util.rest

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.model.StatusCodes._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.stream.Materializer
import cats.syntax.option._
import io.circe.{Decoder, Encoder}
import io.circe.generic.auto._
import io.circe.generic.semiauto._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import org.scalatestplus.mockito.MockitoSugar
import pp.util.rest.FilterFieldsTest._

import java.util.UUID

object FilterFieldsTest {

  case class TestUser(firstName: String, email: String, password: String)

  case class PersonalData(number: String, anonymise: Boolean)

  case class Student(firstName: String, personalData: PersonalData)

  /**
   * Both users carry email and password, so the two filtered tests expect only firstName to
   * survive.
   */
  val user1        = TestUser("Sam", "user1@mail.example", "test")
  val user2        = TestUser("David", "user2@mail.example", "test")
  val users        = List(user1, user2)
  /**
   * The first student has anonymise true and should be masked; the second has it false and should
   * come back unchanged.
   */
  val students     = List(
    Student(
      "Christy",
      PersonalData("1234", true)
    ),
    Student(
      "Mahesh",
      PersonalData("123", false)
    )
  )
  /**
   * TestUser gets explicit semiauto codecs, while Student and PersonalData are encoded through the
   * generic.auto import.
   */
  implicit val decoder: Decoder[TestUser]         = deriveDecoder[TestUser]
  implicit val encoder: Encoder.AsObject[TestUser] = deriveEncoder[TestUser]

  class DummyRoute(mat: Materializer) extends SprayJsonSupport with BaseRoute with PPCirceSupport {
    val listOfFields = List("email", "password")

    val testRoute = get {
      pathPrefix("v1" / "users") {
        // Alternatives are tried in order, so /v1/users/students is not the path end and not a
        // UUID, and only getStudents accepts it.
        getAll ~ getUser ~ getStudents
      }
    }

    /**
     * The same field list works on a JSON array, where it is applied to each element, and on a
     * single object.
     */
    val getAll = filterFields(listOfFields) {
      pathEndOrSingleSlash {
        complete((OK, users))
      }
    }

    val getUser = filterFields(listOfFields) {
      path(JavaUUID) { _: UUID =>
        complete((OK, user1))
      }
    }

    val getStudents = {
      path("students") {
        // The path $.personalData.wrong matches no field, and the expected body shows it is
        // ignored rather than failing the request.
        maskFieldsConditionally(
          conditionalField = "$.personalData.anonymise".some,
          jsonPaths = Seq("$.firstName", "$.personalData.number", "$.personalData.wrong"),
          replaceText = "Anonymise") {
          complete((OK, students))
        }
      }
    }

    override implicit def auditor: Auditor = ???

    override val sharedSecret: String = "test"

    /**
     * The test kit's materializer is passed in through the constructor.
     */
    override implicit val materializer: Materializer = mat
  }

}

class FilterFieldsTest extends AnyWordSpec with Matchers with MockitoSugar with ScalatestRouteTest {

  val testRoute = new DummyRoute(materializer)

  "the pp circe support with custom marshaller " should {
    "remove fields in array objects" in {
      Get("/v1/users") ~> testRoute.testRoute ~> check {
        status shouldBe OK
        responseAs[String] should be("""[{"firstName":"Sam"},{"firstName":"David"}]""")
      }
    }
    "remove fields in object" in {
      Get("/v1/users/fa53ff30-7dd8-11e8-adc0-fa7ae01bbebc") ~> testRoute.testRoute ~> check {
        status shouldBe OK
        responseAs[String] should be("""{"firstName":"Sam"}""")
      }
    }

    "remove fields in student object" in {
      Get("/v1/users/students") ~> testRoute.testRoute ~> check {
        status shouldBe OK
        // The expected body is pretty-printed, with the masked values replaced by the text
        // Anonymise.
        responseAs[String] should be("""[{
                                       |  "firstName": "Anonymise",
                                       |  "personalData": {
                                       |    "anonymise": true,
                                       |    "number": "Anonymise"
                                       |  }
                                       |}, {
                                       |  "firstName": "Mahesh",
                                       |  "personalData": {
                                       |    "anonymise": false,
                                       |    "number": "123"
                                       |  }
                                       |}]""".stripMargin)
      }
    }
  }
}
