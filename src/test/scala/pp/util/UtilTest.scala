/*
 * Fixes the expected behaviour of the Util helpers through ScalaTest word-spec cases. The helpers
 * covered are list difference and order-free equality, readable token lifetimes, phone-number
 * checks per country code, lowercasing a first letter, placeholder substitution in mention text,
 * and HTML entity decoding. Each case calls Util directly with literal inputs and compares the
 * result with shouldBe, so no state is shared between cases. Phone validation returns an Either
 * that is checked only for isLeft or isRight, never for its content. Most placeholder cases change
 * one stray character or newline around a single mapped key, to fix how unmatched syntax passes
 * through.
 */
package pp.util

import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.{ BeforeAndAfterAll, EitherValues }
import org.scalatest.matchers.should.Matchers
import pp.util.domain.Common.{ ISO3166CountryCode, ISO639LanguageCode }

/**
 * Groups cases by helper with the "should"/"in" word-spec syntax, so each test name reads as a
 * sentence and its body holds a few direct assertions.
 */
class UtilTest extends AnyWordSpec with EitherValues with BeforeAndAfterAll with Matchers {
  "get diff of lists" should {
    "return the difference of the two lists" in {
      // Expects a one-sided difference, the elements of the first list that are absent from the
      // second. 1 and 2 occur in both lists and 3 only in the first, so the result is List(3); 4
      // and 5, which occur only in the second list, are not reported.
      Util.getDiffOfLists(List(1, 2, 3), List(2, 1, 4, 5)) shouldBe (List(3))
    }
  }

  "are two lists identical" should {
    "return true when two lists contain same elements in any order" in {
      // The same four elements in a different order must compare equal, so equalsAll ignores
      // position.
      Util.equalsAll(List(2, 1, 7, 4), List(4, 2, 7, 1)) shouldBe (true)
    }
    "return false when two lists contain same elements but one contains more" in {
      // An extra 5 in the second list must make the result false. Equality therefore needs both
      // sides to hold the same elements; the first list merely being contained in the second is
      // not enough.
      Util.equalsAll(List(2, 1, 7, 4), List(4, 2, 7, 1, 5)) shouldBe (false)
    }
  }

  "get token expiry duration" should {
    "return the expiry duration as string" in {
      /**
       * The language code is supplied implicitly to getTokenExpiryDuration, and the English unit
       * words expected below go with this "en" code.
       */
      implicit val languageCode: ISO639LanguageCode = ISO639LanguageCode("en")
      // 604800 seconds is 7 × 86400, exactly one week, so only the week unit appears and the
      // zero-valued smaller units are left out.
      Util.getTokenExpiryDuration(604800) shouldBe "1 week(s)"
      // 28800 / 3600 is 8 hours with nothing left over, so no day or minute part appears.
      Util.getTokenExpiryDuration(28800) shouldBe "8 hour(s)"
      // 86400 is exactly one day and is reported as days, not as 24 hours.
      Util.getTokenExpiryDuration(86400) shouldBe "1 day(s)"
      // 131600 = 86400 + 45200, then 45200 = 12 × 3600 + 2000, then 2000 = 33 × 60 + 20. The
      // leftover 20 seconds are not shown, so minutes are the smallest unit. Units are joined with
      // ", " from largest to smallest.
      Util.getTokenExpiryDuration(131600) shouldBe "1 day(s), 12 hour(s), 33 minute(s)"
      // 36300 = 10 × 3600 + 300, and 300 seconds is 5 minutes; with no whole day the string starts
      // at hours.
      Util.getTokenExpiryDuration(36300) shouldBe "10 hour(s), 5 minute(s)"
    }
  }

  "validate phone numbers" should {
    "return true when phone numbers match the country code" in {
      // Under "IN", a plain ten-digit number, the same with a leading 0 and the same with a 91
      // prefix are all expected to pass, so the whole sequence yields a Right.
      Util.validatePhoneNumbers(ISO3166CountryCode("IN"), Seq("9876543210", "9753102468", "09876543210", "919876543210")).isRight shouldBe true
    }
    "throw exception when phone numbers don't match the country code" in {
      // The number starting with 0 followed by nine digits is rejected under "IN". The call yields
      // a Left even though the first number is valid, so one failing entry is enough.
      Util.validatePhoneNumbers(ISO3166CountryCode("IN"), Seq("9876543210", "0123456789")).isLeft shouldBe true
    }
    "throw exception when phone numbers don't match in any country of EU" in {
      // Under the "EU" code this pair of numbers is rejected, giving a Left rather than a thrown
      // exception.
      Util.validatePhoneNumbers(ISO3166CountryCode("EU"), Seq("9876543210", "0123456789")).isLeft shouldBe true
    }
    "succeed when phone numbers exists in any country of EU" in {
      // A number written with a + prefix and hyphens is accepted for "NL", so these separators are
      // tolerated.
      Util.validatePhoneNumbers(ISO3166CountryCode("NL"), Seq("+31-612-345-678")).isRight shouldBe true
      // The national form with a leading 0 is also accepted for "NL".
      Util.validatePhoneNumbers(ISO3166CountryCode("NL"), Seq("0612345678")).isRight shouldBe true
      // The same national number also passes under "EU", while the pair in the "EU" case above
      // fails.
      Util.validatePhoneNumbers(ISO3166CountryCode("EU"), Seq("0612345678")).isRight shouldBe true
    }
    "succeed when phone numbers exists in any country of EEA" in {
      // An international number with a + prefix and hyphens passes for "IS".
      Util.validatePhoneNumbers(ISO3166CountryCode("IS"), Seq("+354-555-1234")).isRight shouldBe true
      // The same number also passes under the code "EN".
      Util.validatePhoneNumbers(ISO3166CountryCode("EN"), Seq("+354-555-1234")).isRight shouldBe true
    }

    "succeed when phone numbers exists in any country outside EEA" in {
      // Under "OE", the ten-digit number that is part of the rejected "EU" pair above is expected
      // to pass.
      Util.validatePhoneNumbers(ISO3166CountryCode("OE"), Seq("9876543210")).isRight shouldBe true
    }
  }

  "first letter to lower" should {
    "convert first letter to lowerCase when first letter is uppercase" in {
      // Only the first character changes case; the rest of the word is left as it is.
      Util.firstLetterToLower("Animal") shouldBe "animal"
    }
    "preserve the case when first letter is lower" in {
      // An input whose first letter is already lowercase comes back unchanged.
      Util.firstLetterToLower("animal") shouldBe "animal"
    }
  }
  "parse and replace placeholder text" should {
    "replace keyword text enclosed in placeholders @{{ and }} where keyword is present in the map" in {
      // Each @{{key}} whose key is in the map becomes "@" followed by the mapped name: the two
      // braces on each side are dropped and the @ is kept. Brace runs such as {{{}} and {{the{{}}
      // with no @ before them stay untouched, and both keys in the one string are replaced.
      Util.parseAndReplacePlaceholderText(
        "@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR. " +
          "@{{<Mention>458d7002-a35f-11e8-98d0-5292abfb1459</Mention>}} Please approve the DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake",
            "<Mention>458d7002-a35f-11e8-98d0-5292abfb1459</Mention>" -> "Don Quixote")) shouldBe
        "@Jordan Blake Please take a look at {{{}} {{the{{}}DSR. " +
          "@Don Quixote Please approve the DSR"
    }

    "not replace keyword text enclosed in placeholders where keyword text is not present in map" in {
      // @{{Hello}} has no map entry, so it is left verbatim with its braces, while the mapped
      // placeholder right after it is still replaced.
      Util.parseAndReplacePlaceholderText(
        "@{{Hello}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{{Hello}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace test correctly when @ is following } inside a keyword text" in {
      // A "}@" inside the first placeholder must not be taken as its end or as the start of the
      // next one; only the following mapped placeholder is replaced.
      Util.parseAndReplacePlaceholderText(
        "@{{Hello}@}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{{Hello}@}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when @ is present in keyword text" in {
      // An @ inside the key text of an unmapped placeholder is kept and does not open a new
      // placeholder.
      Util.parseAndReplacePlaceholderText(
        "@{{Hello@}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{{Hello@}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when @ follows @ in non-keyword text" in {
      // A run of @ signs before the placeholder is copied as it is; only the @ directly before {{
      // acts as the opener.
      Util.parseAndReplacePlaceholderText(
        "@@@{{Hello@}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@@@{{Hello@}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when @ follows @{ in non-keyword text" in {
      // The partial opener "@{" followed by "@@" passes through as plain text, and the later full
      // placeholders are still recognised.
      Util.parseAndReplacePlaceholderText(
        "@{@@{{Hello@}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{@@{{Hello@}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when @ is in non-keyword text" in {
      // An @ followed by ordinary letters is plain text and stays in place.
      Util.parseAndReplacePlaceholderText(
        "@ab@{{Hello@}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@ab@{{Hello@}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when { follows } in keyword text" in {
      // A "}{" pair inside unmapped key text is neither a closer nor an opener, so the placeholder
      // is kept whole.
      Util.parseAndReplacePlaceholderText(
        "@{{Hello@}{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{{Hello@}{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when { is in keyword text" in {
      // A lone { inside unmapped key text is kept verbatim.
      Util.parseAndReplacePlaceholderText(
        "@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when { is in non-keyword text" in {
      // Three opening braces with no @ before them are plain text, so the unmapped segment comes
      // out unchanged.
      Util.parseAndReplacePlaceholderText(
        "{{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "{{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when } follows @ in non-keyword text" in {
      // An @ followed by } is plain text and is copied as it is.
      Util.parseAndReplacePlaceholderText(
        "@}@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@}@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when } follows @{ in non-keyword text" in {
      // The single-brace "@{}" is not a placeholder and is copied as it is.
      Util.parseAndReplacePlaceholderText(
        "@{}@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "@{}@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when } is in non-keyword text" in {
      // A lone } in ordinary text is copied unchanged.
      Util.parseAndReplacePlaceholderText(
        "ab}c@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "ab}c@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n follows @ in non-keyword text" in {
      // A newline in ordinary text becomes a single space, so "a@\nc" turns into "a@ c".
      Util.parseAndReplacePlaceholderText(
        "a@\nc@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@ c@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n follows @{ in non-keyword text" in {
      // The same newline-to-space rule applies right after a partial "@{" opener.
      Util.parseAndReplacePlaceholderText(
        "a@{\nc@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{ c@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n\n follows @ in non-keyword text" in {
      // Two consecutive newlines collapse into one space, not two, so "a@\n\nc" turns into "a@ c".
      Util.parseAndReplacePlaceholderText(
        "a@\n\nc@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@ c@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n\n follows @{ in non-keyword text" in {
      // Two newlines after "@{" also yield one space.
      Util.parseAndReplacePlaceholderText(
        "a@{\n\nc@{{Hello@{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{ c@{{Hello@{}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n is in keyword text" in {
      // Newlines are replaced inside unmapped key text as well: "Hello@\n{" becomes "Hello@ {".
      // The rule therefore applies across the whole string, not only outside placeholders.
      Util.parseAndReplacePlaceholderText(
        "a@{{Hello@\n{}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{{Hello@ {}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n follows } in keyword text" in {
      // A newline between } and the closing }} becomes a space, while the unmapped placeholder
      // otherwise stays intact.
      Util.parseAndReplacePlaceholderText(
        "a@{{Hello@{}\n}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{{Hello@{} }}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when \n\n is in keyword text" in {
      // Two newlines inside key text collapse to one space, just as in ordinary text.
      Util.parseAndReplacePlaceholderText(
        "a@{{Hello@{}\n\n}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{{Hello@{} }}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when character follows } in keyword text" in {
      // A letter between } and }} is kept, and the unmapped placeholder is copied as it is.
      Util.parseAndReplacePlaceholderText(
        "a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{{Hello@{}a}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when character follows @{ in non-keyword text" in {
      // A letter after a partial "@{" opener leaves that opener as plain text.
      Util.parseAndReplacePlaceholderText(
        "a@{a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@{a@{{Hello@{}a}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when character follows @ in non-keyword text" in {
      // A letter right after @ is plain text.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at {{{}} {{the{{}}DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at {{{}} {{the{{}}DSR"
    }

    "replace text correctly when start placeholders characters are present but not end placeholders" in {
      // An "@{{{" with no closing }} before the end is not a placeholder, so it and the rest of
      // the tail are copied out unchanged.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @{{{the{{DSR",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @{{{the{{DSR"
    }

    "replace text correctly when start placeholders are present and one endplaceholder is present" in {
      // A single } is not a closing marker, so "@{{{the{{DSR}" stays as it is.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @{{{the{{DSR}",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @{{{the{{DSR}"
    }

    "replace text correctly when two start placeholders are present with no end placeholders" in {
      // "@{" followed later by "{{" and a lone } is left unchanged.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @{the{{DSR}",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @{the{{DSR}"
    }

    "replace text correctly when one start placeholder is present" in {
      // A bare @ before text, with {{ and } further on, is not treated as a placeholder.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @the{{DSR}",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @the{{DSR}"
    }

    "replace text correctly when three start placeholders are at the end" in {
      // An input ending in the opener "@{{" with nothing after it comes back intact, so reaching
      // the end inside an opener drops no characters.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @{{",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @{{"
    }

    "replace text correctly when two start placeholders are at the end" in {
      // An input ending in "@{" is likewise kept in full.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @{",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @{"
    }

    "replace text correctly when one start placeholder is at the end" in {
      // A trailing lone @ is kept in full.
      Util.parseAndReplacePlaceholderText(
        "a@a@{{Hello@{}a}}@{{<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>}} " +
          "Please take a look at @",
        Map("<Mention>458d7002-a35f-11e8-98d0-529269fb1459</Mention>" -> "Jordan Blake")) shouldBe
        "a@a@{{Hello@{}a}}@Jordan Blake Please take a look at @"
    }

  }

  "decode HTML characters" should {
    "decode the text containing html characters" in {
      // The s interpolator turns $$ into a single $, so both strings hold one literal $. &lt;,
      // &gt; and &amp; become <, > and &, while the other punctuation, including braces and
      // quotes, is unchanged.
      pp.util.Util.decodeHTMLCharacters(s"""&lt; &gt; ~!@#$$%^&amp;*()_+={}[];:'",./?""") shouldBe s"""< > ~!@#$$%^&*()_+={}[];:'",./?"""
    }
    "decode the text containing non-HTML characters in HTML syntax" in {
      // &hello; is expected to stay verbatim even though it has entity syntax, while the known
      // entities before it are decoded.
      pp.util.Util.decodeHTMLCharacters(s"""&lt; &gt; ~!@#$$%^&amp;*()_+={&hello;""") shouldBe s"""< > ~!@#$$%^&*()_+={&hello;"""
    }
    "decode the text containing &&" in {
      // Ampersands that do not begin an entity, as in "&&;&", are kept as they are, including the
      // trailing &.
      pp.util.Util.decodeHTMLCharacters(s"""&lt; &gt; ~!@#$$%^&amp;*()_+={&&;&""") shouldBe s"""< > ~!@#$$%^&*()_+={&&;&"""
    }
    "decode the text containing & but no ; after &" in {
      // An & followed by letters but no closing ; stays as written.
      pp.util.Util.decodeHTMLCharacters(s"""&lt; &gt; ~!@#$$%^&amp;*()_+={&hello""") shouldBe s"""< > ~!@#$$%^&*()_+={&hello"""
    }
  }

}
