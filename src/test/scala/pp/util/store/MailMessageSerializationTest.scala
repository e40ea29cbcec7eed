/*
 * Checks how MailMessage converts to and from JSON with the circe codecs brought in from the store
 * package's Implicits. A fixture object holds one sample MailMessage and several JSON strings. The
 * decode tests parse those strings and either compare fields or expect a failure. The encode test
 * renders the sample compactly and compares it character for character, so the field order and
 * spacing of the encoder's output matter.
 */
package pp.util.store

import java.util.UUID

import io.circe.parser
import io.circe.syntax._
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.authorization.UserContext
import pp.util.domain.Common.{ MailMessage, TenantId, UserId }
import pp.util.store.Implicits._

class MailMessageSerializationTest extends AnyWordSpec with Matchers with EitherValues {
  object MailMessageSerializationTest {
    val userContext = UserContext(UserId(UUID.fromString("8b05402f-5939-49aa-9181-fc1be9c9c1c2")), "TEST_TENANT", TenantId(UUID.fromString("bdb0334a-bc07-4d80-8291-9ad342124636")), List("foo", "bar"))
    /**
     * If the content literal fails to parse, `.right.get` throws and the fixture fails to build.
     * The content is a nested JSON object with a number, an array and an inner object.
     */
    val sampleMailMessageJsonObject = MailMessage(userContext, "someType", "someSubject", List("testuser@mailhost.example"), Nil, Nil, parser.parse("""{"a": "b","c": 123,"d": ["12","12"],"e": {"nested": "content"}}""").right.get)
    val amJsonObjectMessage = """{"userContext":{"userId":"8b05402f-5939-49aa-9181-fc1be9c9c1c2","tenantName":"TEST_TENANT","tenantId":"bdb0334a-bc07-4d80-8291-9ad342124636","roles":["foo","bar"],"fineGrainedRoles":[]},"type":"someType","subject":"someSubject","to":["testuser@mailhost.example"],"cc":[],"bcc":[],"content":{"a":"b","c":123,"d":["12","12"],"e":{"nested":"content"}}}"""
    /**
     * This has the same text as amJsonObjectMessage. It is the expected encoding of the sample,
     * where the four-argument UserContext is expected to emit an empty fineGrainedRoles array.
     */
    val amJsonTenantObjectMessage = """{"userContext":{"userId":"8b05402f-5939-49aa-9181-fc1be9c9c1c2","tenantName":"TEST_TENANT","tenantId":"bdb0334a-bc07-4d80-8291-9ad342124636","roles":["foo","bar"],"fineGrainedRoles":[]},"type":"someType","subject":"someSubject","to":["testuser@mailhost.example"],"cc":[],"bcc":[],"content":{"a":"b","c":123,"d":["12","12"],"e":{"nested":"content"}}}"""
    /**
     * The key is spelled "tye" instead of "type", and tenantName, subject and the recipient lists
     * are absent, so decoding is expected to fail.
     */
    val amJsonInvalid = """{"userContext":{"userId":"8b05402f-5939-49aa-9181-fc1be9c9c1c2","tenantId":"bdb0334a-bc07-4d80-8291-9ad342124636","roles":["foo","bar"],"fineGrainedRoles":[]},"tye":"someType","content":{"a":"b","c":123,"d":["12","12"],"e":{"nested":"content"}}}"""
    /**
     * This omits content, the recipient lists and tenantName. The test only checks that decoding
     * fails.
     */
    val amJsonMissingContent = """{"userContext":{"userId":"8b05402f-5939-49aa-9181-fc1be9c9c1c2","tenantId":"bdb0334a-bc07-4d80-8291-9ad342124636","roles":["foo","bar"],"fineGrainedRoles":[]},"type":"someType","subject":"someSubject"}"""
  }

  import MailMessageSerializationTest._

  "Parsing an mailmessage from Json" should {
    "succeed from valid Json" in {
      val am = parser.decode[MailMessage](amJsonObjectMessage)
      am.isRight should be(true)
      // Only content and `type` are compared; the userContext, subject and recipient fields are
      // not checked here.
      am.right.value.content should be(sampleMailMessageJsonObject.content)
      am.right.value.`type` should be(sampleMailMessageJsonObject.`type`)
    }
    "fail with invalid json" in {
      val am = parser.decode[MailMessage](amJsonInvalid)
      am.isRight shouldBe false
    }
    "fail when no content is provided" in {
      val am = parser.decode[MailMessage](amJsonMissingContent)
      am.isRight shouldBe false
    }

    "Converting an mailmessage to Json" should {
      "result in a valid Json structure when content is a Json Object" in {
        // `noSpaces` gives output with no whitespace, which must match the expected string exactly
        // in key order.
        val mailmessage = sampleMailMessageJsonObject.asJson.noSpaces
        mailmessage should be(amJsonTenantObjectMessage)
      }
    }
  }

}
