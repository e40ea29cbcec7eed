/*
 * Tests for Translation.translate, which builds a message from a bundle key, a sequence of
 * positional values and an ISO 639 language code. The cases cover substitution with several values
 * or none, Dutch output, fallback to English for an unsupported language, removal of an "i18n_"
 * prefix from values, and the reply for a missing key. Every case calls the single shared instance
 * from the companion object.
 */
package pp.i18n

import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common.ISO639LanguageCode

class TranslationTest extends AnyWordSpec with Matchers {

  import TranslationTest._

  /**
   * Default language for the cases that don't declare their own local code.
   */
  val isoLanguageCode = ISO639LanguageCode("en")

  "Translation" can {
    "translate" should {
      "return a message with key and values as input" in {
        val inviteMessage = translation.translate(
          "invited_by_msg",
          Seq("Nathan", "AcmeCorp"),
          isoLanguageCode
        )

        inviteMessage shouldBe "Nathan invites you to AcmeCorp"
      }

      "return a message with key and translatable values as input" in {
        val notificationMessage = translation.translate(
          "status_change",
          Seq("Greg", "processing", "status", "approved"),
          isoLanguageCode
        )

        notificationMessage shouldBe "Greg has changed the processing status to approved"
      }

      "return a message with key and no values as input" in {
        val contactMessage = translation.translate("contact_us_msg", Seq(), isoLanguageCode)

        // No value is supplied, so the expected text ends at "at ", with its trailing space.
        contactMessage shouldBe "Contact us at "
      }

      "returns a message in English when language specified is not supported" in {
        // This local code shadows the class-level English one for this case only.
        val isoLanguageCode         = ISO639LanguageCode("ml")
        val notificationMessage = translation.translate(
          "status_change",
          Seq("Brad", "processing", "status", "approved"),
          isoLanguageCode
        )

        notificationMessage shouldBe "Brad has changed the processing status to approved"
      }

      "return the dutch translation of the message with key and values and language NL as input" in {
        val isoLanguageCode         = ISO639LanguageCode("nl")
        val notificationMessage = translation.translate(
          "status_change",
          Seq("Greg", "processing", "status", "approved"),
          isoLanguageCode
        )

        notificationMessage shouldBe "Greg heeft processing status veranderd naar approved"
      }

      "return message with translatable substitution values returned as such with i18n_ prefix removed if translation not found" in {
        val isoLanguageCode         = ISO639LanguageCode("nl")
        val notificationMessage = translation.translate(
          "status_change",
          Seq("Jeff", "processing", "status", "i18n_approved"),
          isoLanguageCode
        )

        // The test expects "i18n_approved" to come out as plain "approved" when no Dutch
        // translation is found for it.
        notificationMessage shouldBe "Jeff heeft processing status veranderd naar approved"
      }

      "return key not found message when key is not in message bundle" in {
        val message = translation.translate("abc", Seq(), isoLanguageCode)

        // A missing key is expected to return a descriptive string naming the key and the
        // "messages" file.
        message shouldBe "Key: abc not found, in properties file 'messages'"
      }
    }
  }

}

object TranslationTest {
  /**
   * An anonymous instance with an empty body, so the tests use the trait's own members unchanged.
   */
  val translation: Translation = new Translation {}
}
