/*
 * Checks that a decoder built by Implicits.idDecoder from an id class's constructor, used inside a
 * derived decoder for an enclosing case class, reads a JSON document into a typed id holding both
 * the UUID and the revision string.
 */
package pp.util.store

import io.circe.generic.semiauto.deriveDecoder
import io.circe.parser._
import io.circe.Decoder
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common.EntityId

import java.util.UUID

class CustomDecoderEncoderTest extends AnyWordSpec with EitherValues with Matchers {

  "The idDecoder" should {
    "decode generic domain message Id objects" in {
      case class SomethingId(id: UUID, rev: Option[String]) extends EntityId[UUID]

      case class Something(id: SomethingId, name: String)

      val uuid = UUID.fromString("8aec42bf-8fb6-48e3-bd2d-840749470116")
      val rev = "W3EuFJu--"
      val name = "sampleProcessingCategory1"

      val input =
        s"""
          |{
          |"_id" : "ProcessingCategory/$uuid",
          |"_key" : "$uuid",
          |"_rev" : "$rev",
          |"id" : "$uuid",
          |"name" : "$name"
          |}
        """.stripMargin

      implicit val somethingIdDecoder: Decoder[SomethingId] =
        // The constructor is passed as the factory, so the decoder must supply both the UUID and
        // the optional revision.
        Implicits.idDecoder[SomethingId, UUID](SomethingId.apply)

      implicit val somethingDecoder: Decoder[Something] = deriveDecoder[Something]

      // The expected revision is Some(rev), the value of "_rev", so the id must pick it up even
      // though Something declares only an "id" field; a parse error fails at right.value.
      parse(input).right.value.as[Something] shouldBe Right(Something(SomethingId(uuid, Some(rev)), name))
    }
  }

}
