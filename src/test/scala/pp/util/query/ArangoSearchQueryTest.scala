/*
 * Checks the exact AQL text that ArangoSearchAqlQuery builds from a collection name, a map of
 * field names to search values, a document variable and a language code. Each test builds one
 * query and compares its query string with a literal, so every space, quote, parenthesis and
 * newline in the expected strings matters. Together the cases fix the order of the analyzer
 * clauses, lowercasing, quote escaping, how values and fields are combined, the output for blank
 * input, and the switch in how multi-word values are matched once a value has more than four
 * words.
 */
package pp.util.query

import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike

class ArangoSearchQueryTest extends AnyWordSpecLike
    with Matchers with EitherValues {

  "Arango search query" should {

    "generate arango search query for a single value" in {
      /**
       * A one-word value gives one parenthesised group of four ORed STARTS_WITH clauses, in the
       * order text_en, identity, with_case_insensitive_text_accent, text_accent. The "u" argument
       * becomes the prefix in u.status, and the "en" argument matches the text_en analyzer name.
       */
      val fieldValues = Map("status" -> List("Created"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("User", fieldValues, "u", "en")
      // Only the identity clause keeps "Created" as given; the other three clauses search for
      // "created". The view name is the collection name with View appended.
      arangoSearchAqlQuery.query shouldBe "UserView SEARCH (ANALYZER(STARTS_WITH(u.status,'created'),'text_en') OR ANALYZER(STARTS_WITH(u.status,'Created'),'identity') OR ANALYZER(STARTS_WITH(u.status,'created'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(u.status,'created'),'text_accent'))"
    }

    "generate arango search query for text with a mix of alpha numeric and non-alpha numeric characters" in {
      val fieldValues = Map("name" -> List("!abc$@ghj.nt's"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      // The single quote in nt's comes out with a backslash before it, written as two backslashes
      // in this Scala literal, so it does not end the AQL string early. The other punctuation
      // passes through unchanged.
      arangoSearchAqlQuery.query shouldBe "PrivacyRecordView SEARCH (ANALYZER(STARTS_WITH(p.name,'!abc$@ghj.nt\\'s'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'!abc$@ghj.nt\\'s'),'identity') OR ANALYZER(STARTS_WITH(p.name,'!abc$@ghj.nt\\'s'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'!abc$@ghj.nt\\'s'),'text_accent'))"
    }

    "generate arango search query for text with only non-alpha numeric characters" in {
      val fieldValues = Map("name" -> List("!@#$%^&*()"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      // A value with no letters or digits still yields the normal four-analyzer group, so such
      // values are not stripped or rejected.
      arangoSearchAqlQuery.query shouldBe "PrivacyRecordView SEARCH (ANALYZER(STARTS_WITH(p.name,'!@#$%^&*()'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'!@#$%^&*()'),'identity') OR ANALYZER(STARTS_WITH(p.name,'!@#$%^&*()'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'!@#$%^&*()'),'text_accent'))"
    }

    "generate arango search query for text with only blank spaces" in {
      val fieldValues = Map("name" -> List("   "))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      // A value made only of spaces produces no SEARCH clause at all: the query is the bare
      // collection name, without the View suffix.
      arangoSearchAqlQuery.query shouldBe "PrivacyRecord"
    }

    "generate arango search query for a multiple values" in {
      val fieldValues = Map("status" -> List("Created", "Registered"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("User", fieldValues, "u", "en")
      // Several values in one field's list give one parenthesised group per value. The groups are
      // joined with AND inside a single SEARCH, so a document must prefix-match every value.
      arangoSearchAqlQuery.query shouldBe "UserView SEARCH (ANALYZER(STARTS_WITH(u.status,'created'),'text_en') OR ANALYZER(STARTS_WITH(u.status,'Created'),'identity') OR ANALYZER(STARTS_WITH(u.status,'created'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(u.status,'created'),'text_accent')) AND (ANALYZER(STARTS_WITH(u.status,'registered'),'text_en') OR ANALYZER(STARTS_WITH(u.status,'Registered'),'identity') OR ANALYZER(STARTS_WITH(u.status,'registered'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(u.status,'registered'),'text_accent'))"
    }

    "generate arango search query for text with accent" in {
      val fieldValues = Map("name" -> List("entité"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      // Accented characters pass through unchanged in every clause. The next test shows that the
      // unaccented spelling is not substituted either.
      arangoSearchAqlQuery.query shouldBe "PrivacyRecordView SEARCH (ANALYZER(STARTS_WITH(p.name,'entité'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'entité'),'identity') OR ANALYZER(STARTS_WITH(p.name,'entité'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'entité'),'text_accent'))"
    }

    "generate arango search query for text without accent" in {
      val fieldValues = Map("name" -> List("entite"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      arangoSearchAqlQuery.query shouldBe "PrivacyRecordView SEARCH (ANALYZER(STARTS_WITH(p.name,'entite'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'entite'),'identity') OR ANALYZER(STARTS_WITH(p.name,'entite'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'entite'),'text_accent'))"
    }

    "generate arango search query for a multiple field" in {
      val fieldValues = Map("status" -> List("Created"), "name" -> List("Registred"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("User", fieldValues, "u", "en")
      // With two fields, each field's group gets an extra pair of parentheses and the fields are
      // joined with AND. The expected order, status then name, relies on the two-entry immutable
      // Map keeping insertion order.
      arangoSearchAqlQuery.query shouldBe "UserView SEARCH ((ANALYZER(STARTS_WITH(u.status,'created'),'text_en') OR ANALYZER(STARTS_WITH(u.status,'Created'),'identity') OR ANALYZER(STARTS_WITH(u.status,'created'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(u.status,'created'),'text_accent'))) AND ((ANALYZER(STARTS_WITH(u.name,'registred'),'text_en') OR ANALYZER(STARTS_WITH(u.name,'Registred'),'identity') OR ANALYZER(STARTS_WITH(u.name,'registred'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(u.name,'registred'),'text_accent')))"
    }

    "generate arango search query for multiple words with more than 4 words" in {
      val fieldValues = Map("name" -> List("The quick brown fox jumps over the lazy dog"))
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en")
      // A nine-word value emits no per-word groups. It produces four TOKENS clauses first, then
      // the whole-phrase STARTS_WITH clauses. Each TOKENS clause is guarded so that an empty token
      // list gives false instead of running ALL IN against p.name. The line breaks and leading
      // spaces left after stripMargin are part of the expected text.
      arangoSearchAqlQuery.query shouldBe
        """|PrivacyRecordView SEARCH (ANALYZER(TOKENS('the quick brown fox jumps over the lazy dog', 'text_en') == [] ? false : TOKENS('the quick brown fox jumps over the lazy dog', 'text_en') ALL IN p.name, 'text_en')
           | OR ANALYZER(TOKENS('The quick brown fox jumps over the lazy dog', 'identity') == [] ? false : TOKENS('The quick brown fox jumps over the lazy dog', 'identity') ALL IN p.name, 'identity')
           | OR ANALYZER(TOKENS('the quick brown fox jumps over the lazy dog', 'with_case_insensitive_text_accent') == [] ? false : TOKENS('the quick brown fox jumps over the lazy dog', 'with_case_insensitive_text_accent') ALL IN p.name, 'with_case_insensitive_text_accent')
           | OR ANALYZER(TOKENS('the quick brown fox jumps over the lazy dog', 'text_accent') == [] ? false : TOKENS('the quick brown fox jumps over the lazy dog', 'text_accent') ALL IN p.name, 'text_accent')
           | OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox jumps over the lazy dog'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'The quick brown fox jumps over the lazy dog'),'identity') OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox jumps over the lazy dog'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox jumps over the lazy dog'),'text_accent') )""".stripMargin
    }

    "generate arango search query for multiple words with 4 words" in {
      val fieldValues = Map("name" -> List("The quick brown fox"))
      /**
       * .query is taken here, so the value compared below is the query string itself.
       */
      val arangoSearchAqlQuery = ArangoSearchAqlQuery("PrivacyRecord", fieldValues, "p", "en").query
      // At exactly four words the output has three parts: the four per-word groups joined by AND,
      // then the whole-phrase STARTS_WITH clauses, then the TOKENS clauses. In AQL, AND binds
      // tighter than OR, so the per-word conjunction acts as one alternative among the ORs. The
      // double space before the first TOKENS clause is required for the exact comparison. This
      // test and the nine-word one sit on either side of the four-word threshold.
      arangoSearchAqlQuery shouldBe
        """PrivacyRecordView SEARCH ((ANALYZER(STARTS_WITH(p.name,'the'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'The'),'identity') OR ANALYZER(STARTS_WITH(p.name,'the'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'the'),'text_accent')) AND (ANALYZER(STARTS_WITH(p.name,'quick'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'quick'),'identity') OR ANALYZER(STARTS_WITH(p.name,'quick'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'quick'),'text_accent')) AND (ANALYZER(STARTS_WITH(p.name,'brown'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'brown'),'identity') OR ANALYZER(STARTS_WITH(p.name,'brown'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'brown'),'text_accent')) AND (ANALYZER(STARTS_WITH(p.name,'fox'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'fox'),'identity') OR ANALYZER(STARTS_WITH(p.name,'fox'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'fox'),'text_accent')) OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox'),'text_en') OR ANALYZER(STARTS_WITH(p.name,'The quick brown fox'),'identity') OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox'),'with_case_insensitive_text_accent') OR ANALYZER(STARTS_WITH(p.name,'the quick brown fox'),'text_accent')  OR ANALYZER(TOKENS('the quick brown fox', 'text_en') == [] ? false : TOKENS('the quick brown fox', 'text_en') ALL IN p.name, 'text_en')
           | OR ANALYZER(TOKENS('The quick brown fox', 'identity') == [] ? false : TOKENS('The quick brown fox', 'identity') ALL IN p.name, 'identity')
           | OR ANALYZER(TOKENS('the quick brown fox', 'with_case_insensitive_text_accent') == [] ? false : TOKENS('the quick brown fox', 'with_case_insensitive_text_accent') ALL IN p.name, 'with_case_insensitive_text_accent')
           | OR ANALYZER(TOKENS('the quick brown fox', 'text_accent') == [] ? false : TOKENS('the quick brown fox', 'text_accent') ALL IN p.name, 'text_accent')
           | )""".stripMargin
    }

  }

}
