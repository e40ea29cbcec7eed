/*
 * Tests the circe codecs for MetaData brought in from pp.util.store.Implicits. Decoding a valid
 * string must succeed, decoding an invalid one must fail, and encoding a sample must equal an
 * expected compact string exactly.
 */
package pp.util.store

import io.circe.parser._
import io.circe.syntax._
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.messaging.audit.AuditMessageSerializationTest.{expectedMetadataJsonString, expectedMetadataString, invalidMetadataString, sampleMd}

class MetaDataSerializationTest extends AnyWordSpec with Matchers with EitherValues {
  "Parsing metadata from Json" should {
    import pp.util.store.Implicits._
    "succeed from valid Json" in {
      // decode returns an Either, and only its Right-ness is checked here, not the decoded field
      // values.
      val md = decode[pp.util.domain.Common.MetaData](expectedMetadataString)
      md.isRight shouldBe true
    }
    "fail with invalid Json" in {
      val md = decode[pp.util.domain.Common.MetaData](invalidMetadataString)
      md.isRight shouldBe false
    }
  }
  "Converting metadata to Json" should {
    import pp.util.store.Implicits._
    "result in valid Json structure" in {
      // noSpaces renders without whitespace, so the equality check depends on exact field order
      // and formatting.
      val asJson = sampleMd.asJson.noSpaces
      asJson should be(expectedMetadataJsonString)
    }
  }
}

object MetaDataSerializationTest {
  /**
   * stripMargin drops each margin up to the pipe, then removing newlines yields single-line JSON
   * with no gaps between fields.
   */
  val expectedMetadataString: String =
    """{"timestamp":"2010-06-29T23:20:00.00+00",
      |"userContext":{"userId":"8b05402f-5939-49aa-9181-fc1be9c9c1c2",
      |"tenantName":"TEST_TENANT","tenantId":"c5d62508-b728-473f-8270-13c30d186a8e",
      |"roles":["foo","bar"],"fineGrainedRoles":[]},
      |"tenantId":"c5d62508-b728-473f-8270-13c30d186a8e","tenantName":"TEST_TENANT","ppEnv":"test"}""".stripMargin.replaceAll("\n", "")
}
