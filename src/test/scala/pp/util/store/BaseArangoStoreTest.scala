/*
 * Checks the AQL fragment builders of the Arango test store by calling each one on a single shared
 * instance and comparing the returned string with exact expected text. Builders that return an
 * Option are unwrapped with get, so a None result fails the case with an exception rather than a
 * mismatch. The database handle comes from BaseArangoDBTest and is shut down once all cases have
 * run.
 */
package pp.util.store

import org.scalatest.BeforeAndAfterAll
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common.SortOrder

object BaseArangoStoreTest {
  /**
   * Built once with a null constructor argument and imported by every case, so all the builder
   * calls here go through this one instance.
   */
  val arangoTestStore = new ArangoTestStore(null)
}

class BaseArangoStoreTest extends AnyWordSpec with Matchers with BaseArangoDBTest with EitherValues with BeforeAndAfterAll {

  /**
   * Runs after the last case, so every case can use the database handle before it is shut down.
   */
  override def afterAll(): Unit = db.shutdown()

  "create field search string" should {
    "create regex based field search" in {
      import BaseArangoStoreTest.arangoTestStore
      val fieldSearchStringWithRegex = arangoTestStore.createFieldSearchString("name", Seq("test1"))
      // With the default regex mode, a single value becomes a LIKE call whose third argument is
      // true.
      fieldSearchStringWithRegex.get shouldBe "LIKE(name, 'test1', true)"
    }


    "create full search based field search" in {
      import BaseArangoStoreTest.arangoTestStore
      // Passing createRegExpFilter = false switches to an IN list, with each value single-quoted
      // and joined by commas.
      val fieldSearchStringWithoutRegex = arangoTestStore.createFieldSearchString("name", Seq("test1", "dummy"), createRegExpFilter = false)
      fieldSearchStringWithoutRegex.get shouldBe "name IN ['test1','dummy']"
    }
  }

  "create field filter string" should {
      "create filter string" in {
        import BaseArangoStoreTest.arangoTestStore
        val fieldFilterString = arangoTestStore.createFieldFilterString("name", Seq("test1", "dummy"))
        fieldFilterString.get shouldBe "name IN ['test1','dummy']"
    }
  }

"create array object filter string" should {
  "create filter string" in {
    import BaseArangoStoreTest.arangoTestStore
    val objectObjectFilterString = arangoTestStore.createArrayObjectFilterString("categories", "name", Seq("test1", "dummy"))
    // LENGTH of the inline-filtered array counts the elements whose name is in the list, so a
    // count of 0 means no match.
    objectObjectFilterString.get shouldBe "LENGTH(categories[* FILTER CURRENT.name IN ['test1','dummy']])"
  }
}

  "create array object search string" should {
    "create search string" in {
      import BaseArangoStoreTest.arangoTestStore
      val objectObjectSearchString = arangoTestStore.createArrayObjectSearchString("categories", "name", Seq("test1", "dummy"))
      // Unlike the filter form, each value gets its own CONTAINS test, and the tests are joined
      // with or.
      objectObjectSearchString.get shouldBe "LENGTH(categories[* FILTER CONTAINS(CURRENT.name,'test1') or CONTAINS(CURRENT.name,'dummy')])"
    }
  }

  "create sort order query string" should {
      "create query fragment with ASC sort" in {
        import BaseArangoStoreTest.arangoTestStore
        // The field is prefixed with the loop variable t, so the fragment fits a query that
        // iterates with t.
        val sortOrderQueryString = arangoTestStore.sortOrderQueryFragment(Some("name", SortOrder.ASC))
        sortOrderQueryString shouldBe "SORT t.name ASC"
      }

    "create query fragment with DESC sort" in {
      import BaseArangoStoreTest.arangoTestStore
      val sortOrderQueryString = arangoTestStore.sortOrderQueryFragment(Some("name", SortOrder.DESC))
      sortOrderQueryString shouldBe "SORT t.name DESC"
    }
  }

  "create limit offset query fragment" should {
      "create offset query" in {
        import BaseArangoStoreTest.arangoTestStore
        // The offset comes first and the count second, so (0, 10) yields the first ten rows.
        val limitOffsetQueryString = arangoTestStore.limitOffsetQueryFragment(0, 10)
        limitOffsetQueryString shouldBe "LIMIT 0, 10"
      }
  }

  "escape filter search value" should {
    "escape special characters in filter condition" in {
      import BaseArangoStoreTest.arangoTestStore
      // A single quote, a double quote and a backslash each gain one leading backslash: ab'c"\
      // becomes ab\'c\"\\.
      val escapedString = arangoTestStore.escapeFilterSearchValue("ab'c\"\\")
      escapedString shouldBe "ab\\'c\\\"\\\\"
    }
    "escape special characters in search condition" in {
      import BaseArangoStoreTest.arangoTestStore
      val escapedString = arangoTestStore.escapeFilterSearchValue("ab'c\"\\d_e%", addWildCard = true)
      // With addWildCard, a backslash in the input becomes four backslashes, while _ and % each
      // gain two leading backslashes.
      escapedString shouldBe "ab\\'c\\\"\\\\\\\\d\\\\_e\\\\%"
    }
  }
  "create full text expression" should {
    "create a full text expression for prefix search" in {
      import BaseArangoStoreTest.arangoTestStore
      val fullTestExpr = arangoTestStore.createFullTextExpression("User",Map("lastName"->List("test","demo")))
      // By default each term is prefixed with prefix:, and the terms are joined with ,| inside one
      // quoted string.
      fullTestExpr shouldBe "FULLTEXT(User, 'lastName', 'prefix:test,|prefix:demo')"
    }
    "create a full text expression for full word search" in {
      import BaseArangoStoreTest.arangoTestStore
      // A false third argument keeps the ,| joining but drops the prefix: markers.
      val fullTestExpr = arangoTestStore.createFullTextExpression("User",Map("lastName"->List("test","demo")),false)
      fullTestExpr shouldBe "FULLTEXT(User, 'lastName', 'test,|demo')"
    }
  }
}
