/*
 * Binds the generic Arango store to the "Test" collection. Its filter and search builders always
 * return empty lists.
 */
package pp.util.store

import com.arangodb.ArangoDB

class ArangoTestStore(val arangoDB: ArangoDB)
  extends BaseArangoStore[TestCollection]("Test") {

  override def createFilterList(filterParams: Map[String, Seq[String]]): List[String] = {
    List.empty
  }

  override def createSearchList(searchParams: Map[String, Seq[String]]): List[String] = {
    List.empty
  }
}
