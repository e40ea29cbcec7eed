package pp.util.query

/** The number of elements of an array (or of a field of its elements) that are one of the values. */
final case class ArrayExactMatchQuery(field: String, values: Seq[String], subField: Option[String] = None) {
  val query: String = ArrayMatch.query(field, values, subField, "IN")
}

/** The number of elements whose array field holds any of the values. */
final case class ArrayAnyInExactMatchQuery(field: String, values: Seq[String], subField: Option[String] = None) {
  val query: String = ArrayMatch.query(field, values, subField, "ANY IN")
}

private object ArrayMatch {
  def query(field: String, values: Seq[String], subField: Option[String], operator: String): String = {
    val current = subField.fold("CURRENT")(sub => s"CURRENT.$sub")
    val list = values.map(singleQuoted).mkString(",")
    s"LENGTH($field[* FILTER ($current) $operator [$list]])"
  }
}
