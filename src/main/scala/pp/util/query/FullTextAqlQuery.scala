package pp.util.query

/** A full-text search of a field for the words of each value, the last word of a value as a prefix. */
final case class FullTextAqlQuery(collection: String, field: String, values: Seq[String]) {

  private def words(value: String): List[String] =
    value.split("[^\\p{L}\\p{N}']+").toList.filter(_.exists(_.isLetterOrDigit)).map(_.replace("'", "\\'"))

  def query(): String =
    values.map(words).filter(_.nonEmpty).map(ws => (ws.init :+ s"prefix:${ws.last}").mkString(",")) match {
      case Seq()    => collection
      case searches => s"FULLTEXT($collection, '$field','${searches.mkString(",|")}')"
    }
}
