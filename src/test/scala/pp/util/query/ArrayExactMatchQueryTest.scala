/*
 * Checks the exact query strings the array-match builders produce: each one filters the array's
 * elements against a quoted value list and wraps the result in LENGTH.
 */
package pp.util.query

import cats.syntax.option._
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

class ArrayExactMatchQueryTest extends AnyWordSpec with Matchers with EitherValues {

  "Array Exact match query" should {

    "generate array query for simple array" in {
      // With no field path, the test expects the bare CURRENT element, with values single-quoted
      // and comma-joined without spaces.
      ArrayExactMatchQuery("roles", Seq("Administrator", "PrivacyOfficer")).query shouldBe "LENGTH(roles[* FILTER (CURRENT) IN ['Administrator','PrivacyOfficer']])"
    }

    "generate array query for object array" in {
      // The optional path "name" is expected after CURRENT with a dot.
      ArrayExactMatchQuery("categories", Seq("Normal", "Special"), "name".some).query shouldBe "LENGTH(categories[* FILTER (CURRENT.name) IN ['Normal','Special']])"
    }

    "generate array query forall object array" in {
      // The expected string uses ANY IN instead of IN, and the path keeps its [*] unchanged.
      ArrayAnyInExactMatchQuery("processingCategories", Seq("Tag1", "Tag2"), "value.tags[*].name".some).query shouldBe "LENGTH(processingCategories[* FILTER (CURRENT.value.tags[*].name) ANY IN ['Tag1','Tag2']])"
    }

  }
}
