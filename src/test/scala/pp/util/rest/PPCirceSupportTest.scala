/*
 * Tests JSON marshalling and unmarshalling of a small Order/Item model through the PPCirceSupport
 * mixin, with SprayJsonSupport also mixed in. A well-formed entity must unmarshal back to an equal
 * Order. A body keyed "item" instead of "items" must fail with circe Errors and leave the failing
 * JSON in the shared log buffer. Marshalling must give a strict application/json entity whose
 * compact text drops an absent optional id.
 */
package pp.util.rest

import java.io.ByteArrayOutputStream

import akka.http.scaladsl.marshallers.sprayjson.SprayJsonSupport
import akka.http.scaladsl.marshalling.Marshal
import akka.http.scaladsl.model.{ContentTypes, HttpEntity}
import akka.http.scaladsl.testkit.ScalatestRouteTest
import akka.http.scaladsl.unmarshalling.Unmarshal
import akka.util.ByteString
import io.circe.{Errors, JsonObject}
import io.circe.generic.auto._
import io.circe.syntax._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AsyncWordSpec
import org.scalatestplus.mockito.MockitoSugar
import pp.util.rest.PPCirceSupportTest.{Item, Order, defaultOutputStream}

class PPCirceSupportTest extends AsyncWordSpec with Matchers with MockitoSugar with ScalatestRouteTest with PPCirceSupport with SprayJsonSupport {

  "Custom UnMarshaller" should {

    "eventually unMarshal the Order object from http request entity" in {
      val order: Order = Order(items = List(Item(name = "test", Some(20))))
      val unmarshal = Unmarshal(HttpEntity(ByteString(order.asJson.noSpaces)).withContentType(ContentTypes.`application/json`))

      val unMarshalFuture = unmarshal.to[Order]
      unMarshalFuture map (fut => {
        assert(fut == order)
      })
    }

    "eventually Throw DecodingFailure error while unMarshalling a wrong json to Order Object" in {
      /**
       * The key "item" does not match Order's field "items", so decoding must fail; the list
       * itself encodes as [{"name":"test","id":20}].
       */
      val order = JsonObject.fromMap(Map("item" -> List(Item(name = "test", Some(20))).asJson))
      val unmarshal = Unmarshal(HttpEntity(ByteString(order.asJson.noSpaces)).withContentType(ContentTypes.`application/json`))

      val unMarshalFuture = unmarshal.to[Order]

      // The buffer is read only after the failed future is recovered; it is shared and never
      // cleared, so it keeps output from earlier tests.
      recoverToSucceededIf[Errors] { // check only for type of exception
        unMarshalFuture
      } map { _ =>
        // check the logged message for the failing json, once decoding has failed
        defaultOutputStream.toString.contains("Json on which decoding failed: {\"item\":[{\"name\":\"test\",\"id\":20}]}") shouldBe true
      }
    }
  }

  "Custom Marshaller" should {
    "eventually Marshal Order object to Json" in {
      val order: Order = Order(items = List(Item(name = "test", Some(20))))
      val unMarshalFuture = Marshal(order).to[HttpEntity]

      unMarshalFuture map (fut => {
        assert(fut == HttpEntity.Strict(ContentTypes.`application/json`, ByteString("{\"items\":[{\"name\":\"test\",\"id\":20}]}")))
      })
    }

    "Marshal Order object to Json without id" in {
      /**
       * With id left at its None default, the expected JSON has no id key at all, rather than
       * "id":null.
       */
      val order: Order = Order(items = List(Item(name = "test")))
      val unMarshalFuture = Marshal(order).to[HttpEntity]

      unMarshalFuture map (fut => {
        assert(fut == HttpEntity.Strict(ContentTypes.`application/json`, ByteString("{\"items\":[{\"name\":\"test\"}]}")))
      })
    }
  }

}

object PPCirceSupportTest {
  case class Item(name: String, id: Option[Int] = None)
  case class Order(items: List[Item])
  /**
   * Shared by DirectAppender and the tests; it is created once with this object, so its content
   * persists across test cases.
   */
  val defaultOutputStream = new ByteArrayOutputStream()
}
