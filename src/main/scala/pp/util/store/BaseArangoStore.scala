package pp.util.store

import com.arangodb.ArangoDB
import pp.util.domain.Common.SortOrder

/** What the stores of a collection share: the AQL fragments of their list queries. */
abstract class BaseArangoStore[T](val collectionName: String) {

  def arangoDB: ArangoDB

  /** The filter clauses of the filter parameters (field to accepted values). */
  def createFilterList(filterParams: Map[String, Seq[String]]): List[String]

  /** The search clauses of the search parameters (field to searched values). */
  def createSearchList(searchParams: Map[String, Seq[String]]): List[String]

  private def quotedList(values: Seq[String]): String = values.map(v => s"'${escapeFilterSearchValue(v)}'").mkString("[", ",", "]")

  /** A case-insensitive LIKE on each value, or a match of one of the values. */
  def createFieldSearchString(field: String, values: Seq[String], createRegExpFilter: Boolean = true): Option[String] =
    if (values.isEmpty) None
    else if (createRegExpFilter) Some(values.map(v => s"LIKE($field, '${escapeFilterSearchValue(v, addWildCard = true)}', true)").mkString(" OR "))
    else Some(s"$field IN ${quotedList(values)}")

  def createFieldFilterString(field: String, values: Seq[String]): Option[String] =
    if (values.isEmpty) None else Some(s"$field IN ${quotedList(values)}")

  /** The number of elements of the array whose field is one of the values. */
  def createArrayObjectFilterString(arrayField: String, field: String, values: Seq[String]): Option[String] =
    if (values.isEmpty) None else Some(s"LENGTH($arrayField[* FILTER CURRENT.$field IN ${quotedList(values)}])")

  /** The number of elements of the array whose field contains one of the values. */
  def createArrayObjectSearchString(arrayField: String, field: String, values: Seq[String]): Option[String] =
    if (values.isEmpty) None
    else Some(s"LENGTH($arrayField[* FILTER ${values.map(v => s"CONTAINS(CURRENT.$field,'${escapeFilterSearchValue(v)}')").mkString(" or ")}])")

  def sortOrderQueryFragment(sort: Option[(String, SortOrder.Value)]): String =
    sort.fold("") { case (field, order) => s"SORT t.$field $order" }

  def limitOffsetQueryFragment(offset: Int, limit: Int): String = s"LIMIT $offset, $limit"

  /**
   * The value escaped for a quoted AQL string; with `addWildCard` escaped for a LIKE pattern in such a string
   * as well, so that `_`, `%` and backslashes match themselves.
   */
  def escapeFilterSearchValue(value: String, addWildCard: Boolean = false): String = {
    val pattern = if (addWildCard) value.replace("\\", "\\\\").replace("_", "\\_").replace("%", "\\%") else value
    pattern.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
  }

  /** A full-text search of each field for its values (as prefixes unless `prefix` is false), any value matching. */
  def createFullTextExpression(collection: String, fields: Map[String, List[String]], prefix: Boolean = true): String = {
    val searches = fields.toList.map { case (field, values) =>
      s"FULLTEXT($collection, '$field', '${values.map(v => (if (prefix) "prefix:" else "") + v).mkString(",|")}')"
    }
    if (searches.size == 1) searches.head else searches.mkString("UNION_DISTINCT(", ", ", ")")
  }
}
