/*
 * Checks the circe codecs for AuditMessage in both directions. JSON text is decoded with
 * decode[AuditMessage] and compared field by field against sample messages. Sample messages are
 * encoded with asJson and compared as compact text against expected strings. The companion object
 * holds the shared fixtures: sampleMd carries one timestamp taken when the object first loads, and
 * the expected encoded strings splice in that same value. Decoding fixtures carry a fixed
 * timestamp instead, which does no harm because decoding tests compare only message and
 * messageType.
 */
package pp.util.messaging.audit

import java.util.UUID

import cats.implicits._
import io.circe.{DecodingFailure, Json}
import io.circe.parser._
import io.circe.syntax._
import org.joda.time.{DateTime, DateTimeZone}
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.authorization.UserContext
import pp.util.domain.Common.{MetaData, TenantId, UserId}
import pp.util.messaging.audit.AuditModel.{AuditMessage, AuditMessageId, UserAgentType}
import pp.util.messaging.audit.AuditModel.AuditMessageImplicits._

object AuditMessageSerializationTest {

  /**
   * User context reused in the metadata. Its UUIDs, tenant name and role list appear verbatim
   * inside every expected JSON string, so changing any value here means editing those strings too.
   */
  val userContext = UserContext(
    UserId(UUID.fromString("8b05402f-5939-49aa-9181-fc1be9c9c1c2")),
    "TEST_TENANT",
    TenantId(UUID.fromString("c5d62508-b728-473f-8270-13c30d186a8e")),
    List("foo", "bar")
  )

  /**
   * Read once when the object initialises, so sampleMd and every string that concatenates date see
   * the same instant. Concatenation uses DateTime.toString, so the encoder's timestamp text has to
   * match that form, such as 2010-06-29T23:20:00.000Z in UTC.
   */
  val date = DateTime.now(DateTimeZone.UTC)

  val expectedMetadataString = "{\"timestamp\":\"2010-06-29T23:20:00.000Z\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"}"
  val expectedMetadataJsonString = "{\"timestamp\":\""+date+"\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"}"

  val invalidMetadataString = "{\"timestamp\":\"2010-06-29T23:20:00.000Z\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"roles\":[\"foo\",\"bar\"]},\"tenantId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"tenantid\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"}"
  /**
   * Metadata for both samples. Tenant id and name come from userContext, so the top-level and
   * nested tenant fields agree in the encoded output, and ppEnv is test.
   */
  val sampleMd                    = MetaData(date, Option(userContext),userContext.tenantId.some,userContext.tenantName, Option("test"))

  /**
   * Sample whose message payload is a JSON string. Its id matches amJsonStringMessage and
   * amJsonTenantStringMessage.
   */
  val sampleAuditMessageJsonString = AuditMessage(
    AuditMessageId(UUID.fromString("4cd90198-335e-4050-9bc3-c2a9a754e28c")),
    None,
    sampleMd,
    "someType",
    None,
    None,
    "/path",
    "GET",
    Json.fromString("This is a message").some,
    UserAgentType.web_application
  )

  /**
   * Same as the string sample but with a nested object payload. parse succeeds on this literal, so
   * toOption gives Some, and the decoded message must equal it structurally, including the number
   * 123 and the array.
   */
  val sampleAuditMessageJsonObject = AuditMessage(
    AuditMessageId(UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2")),
    None,
    sampleMd,
    "someType",
    None,
    None,
    "/path",
    "GET",
    parse("""{"a": "b","c": 123,"d": ["12","12"],"e": {"nested": "content"}}""").toOption,
    UserAgentType.web_application
  )

  /**
   * Decoding inputs: complete messages whose None fields are simply absent, using the fixed 2010
   * timestamp.
   */
  val amJsonStringMessage = "{\"id\":\"4cd90198-335e-4050-9bc3-c2a9a754e28c\",\"metadata\":{\"timestamp\":\"2010-06-29T23:20:00.000Z\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"method\":\"GET\",\"path\":\"/path\",\"message\":\"This is a message\",\"userAgent\":\"web_application\"}"
  val amJsonObjectMessage = "{\"id\":\"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2\",\"metadata\":{\"timestamp\":\"2010-06-29T23:20:00.000Z\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"method\":\"GET\",\"path\":\"/path\",\"message\":{\"a\":\"b\",\"c\":123,\"d\":[\"12\",\"12\"],\"e\":{\"nested\":\"content\"}},\"userAgent\":\"web_application\"}"
  /**
   * Encoding expectations, compared as exact text. Key order (id, metadata, messageType, method,
   * path, message, userAgent) and the absence of None fields must match the encoder output, and
   * the timestamp is spliced from date.
   */
  val amJsonTenantStringMessage = "{\"id\":\"4cd90198-335e-4050-9bc3-c2a9a754e28c\",\"metadata\":{\"timestamp\":\""+date+"\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"method\":\"GET\",\"path\":\"/path\",\"message\":\"This is a message\",\"userAgent\":\"web_application\"}"
  val amJsonTenantObjectMessage = "{\"id\":\"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2\",\"metadata\":{\"timestamp\":\""+date+"\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantName\":\"TEST_TENANT\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"TEST_TENANT\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"method\":\"GET\",\"path\":\"/path\",\"message\":{\"a\":\"b\",\"c\":123,\"d\":[\"12\",\"12\"],\"e\":{\"nested\":\"content\"}},\"userAgent\":\"web_application\"}"

  /**
   * The timestamp is spliced in without quotes, so this text is not valid JSON and decode fails
   * before decoding starts. It also lacks id, path and method.
   */
  val amJsonInvalid = "{\"metadata\":{\"timestamp\":"+date+",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"example\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"message\":{\"a\":\"b\",\"c\":123,\"d\":[\"12\",\"12\"],\"e\":{\"nested\":\"content\"}}}"
  /**
   * Well-formed JSON with no message field, used to show that the decoder treats message as
   * required.
   */
  val amJsonMissingMessage = "{\"metadata\":{\"timestamp\":\""+date+"\",\"userContext\":{\"userId\":\"8b05402f-5939-49aa-9181-fc1be9c9c1c2\",\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"roles\":[\"foo\",\"bar\"],\"fineGrainedRoles\":[]},\"tenantId\":\"c5d62508-b728-473f-8270-13c30d186a8e\",\"tenantName\":\"example\",\"ppEnv\":\"test\"},\"messageType\":\"someType\",\"path\":\"/path\",\"method\":\"GET\"}"
}

class AuditMessageSerializationTest extends AnyWordSpec with Matchers with EitherValues {

  "Parsing an auditmessage from Json" should {
    "succeed from valid Json with message as JsonString" in {
      /**
       * Only message and messageType are checked, so the fixed timestamp here need not match the
       * one in sampleMd.
       */
      val am: Either[io.circe.Error, AuditMessage] = decode[AuditMessage](AuditMessageSerializationTest.amJsonStringMessage)
      am.isRight should be(true)
      am.toOption.get.message should be ( AuditMessageSerializationTest.sampleAuditMessageJsonString.message)
      am.toOption.get.messageType should be(AuditMessageSerializationTest.sampleAuditMessageJsonString.messageType)
    }
    "succeed from valid Json with message as JsonObject" in {
      val am: Either[io.circe.Error, AuditMessage] = decode[AuditMessage](AuditMessageSerializationTest.amJsonObjectMessage)
      am.isRight should be(true)
      am.toOption.get.message should be ( AuditMessageSerializationTest.sampleAuditMessageJsonObject.message)
      am.toOption.get.messageType should be(AuditMessageSerializationTest.sampleAuditMessageJsonObject.messageType)
    }
    "fail with invalid json" in {
      /**
       * Asserts only that some error comes back; it does not tell a parse failure from a decoding
       * failure.
       */
      val am: Either[io.circe.Error, AuditMessage] =
        decode[AuditMessage](AuditMessageSerializationTest.amJsonInvalid)
      am.isRight shouldBe false
    }
    "fail when no message is provided" in {
      val am: Either[io.circe.Error, AuditMessage] =
        decode[AuditMessage](AuditMessageSerializationTest.amJsonMissingMessage)
      am.isRight shouldBe false
      // The text parses: it is the decoder that refuses it.
      am.left.value shouldBe a [DecodingFailure]
    }
  }

  "Converting an auditmessage to Json" should {
    "result in a valid Json structure when message is a Json String" in {
      /**
       * noSpaces renders compact output with no whitespace, matching the expected literals, which
       * contain none.
       */
      val auditmessage = AuditMessageSerializationTest.sampleAuditMessageJsonString.asJson
      auditmessage.noSpaces should be(AuditMessageSerializationTest.amJsonTenantStringMessage)
    }
    "result in a valid Json structure when message is a Json Object" in {
      val auditmessage = AuditMessageSerializationTest.sampleAuditMessageJsonObject.asJson
      auditmessage.noSpaces should be(AuditMessageSerializationTest.amJsonTenantObjectMessage)
    }
  }
}
