package pp.util.query

/**
 * An ArangoSearch expression on the view of a collection: every value of every field is searched from the start
 * of its words with four analyzers, lower case but for `identity`. A phrase of up to four words is searched word
 * by word, a longer one by its tokens first. Blank values search nothing, and no search leaves the bare collection.
 */
final case class ArangoSearchAqlQuery(collection: String, fieldValues: Map[String, List[String]], alias: String, language: String) {

  private val analyzers = List(s"text_$language", "identity", "with_case_insensitive_text_accent", "text_accent")

  private def caseFor(analyzer: String, value: String): String = singleQuoted(if (analyzer == "identity") value else value.toLowerCase)

  private def startsWith(field: String, value: String): String =
    analyzers.map(a => s"ANALYZER(STARTS_WITH($alias.$field,${caseFor(a, value)}),'$a')").mkString(" OR ")

  private def tokens(field: String, value: String): String =
    analyzers.map { a =>
      val text = caseFor(a, value)
      s"ANALYZER(TOKENS($text, '$a') == [] ? false : TOKENS($text, '$a') ALL IN $alias.$field, '$a')"
    }.mkString("\n OR ")

  private def valueSearch(field: String, value: String): String = value.trim.split("\\s+").toList match {
    case List(_) => s"(${startsWith(field, value)})"
    case words if words.size <= 4 =>
      s"(${words.map(word => s"(${startsWith(field, word)})").mkString(" AND ")} OR ${startsWith(field, value)}  OR ${tokens(field, value)}\n )"
    case _ => s"(${tokens(field, value)}\n OR ${startsWith(field, value)} )"
  }

  val query: String = {
    val fieldSearches = fieldValues.toList.flatMap { case (field, values) =>
      values.filter(_.trim.nonEmpty) match {
        case Nil       => None
        case nonBlank  => Some(nonBlank.map(valueSearch(field, _)).mkString(" AND "))
      }
    }
    fieldSearches match {
      case Nil           => collection
      case search :: Nil => s"${collection}View SEARCH $search"
      case searches      => s"${collection}View SEARCH ${searches.map(search => s"($search)").mkString(" AND ")}"
    }
  }
}
