/*
 * Checks that FullTextAqlQuery turns a collection, a field and search values into an AQL FULLTEXT
 * call, and falls back to the bare collection name when no searchable word remains.
 */
package pp.util.query

import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class FullTextAqlQueryTest extends AnyWordSpec with Matchers with EitherValues {

  "Exact match query" should {

    "generate full text query for a single value" in  {
      FullTextAqlQuery("User", "status", Seq("Created")).query() shouldBe "FULLTEXT(User, 'status','prefix:Created')"
    }

    "generate full text query for text with a mix of alpha numeric and non-alpha numeric characters" in  {
      // Non-alphanumeric characters split the text into words, except the apostrophe, which stays
      // and is escaped with a backslash; only the last word gets the prefix marker.
      FullTextAqlQuery("PrivacyRecord", "name", Seq("!abc$@ghj.nt's")).query() shouldBe "FULLTEXT(PrivacyRecord, 'name','abc,ghj,prefix:nt\\'s')"
    }

    "generate full text query for text with only non-alpha numeric characters" in  {
      FullTextAqlQuery("PrivacyRecord", "name", Seq("!@#$%^&*()")).query() shouldBe "PrivacyRecord"
    }

    "generate full text query for text with only blank spaces" in  {
      // Whitespace alone also leaves no word, so the same fallback applies.
      FullTextAqlQuery("PrivacyRecord", "name", Seq("   ")).query() shouldBe "PrivacyRecord"
    }

    "generate full text query for a multiple values" in  {
      // Each value becomes its own prefix term, and the terms are joined by ",|".
      FullTextAqlQuery("User", "status", Seq("Created", "Registered")).query() shouldBe "FULLTEXT(User, 'status','prefix:Created,|prefix:Registered')"
    }
  }

}
