package pp.i18n

import java.util.{Locale, MissingResourceException, ResourceBundle}

import pp.util.domain.Common.ISO639LanguageCode

import scala.util.Try

/** Messages from the `messages` bundles, English when the language has none of its own. */
trait Translation {

  val bundleName: String = "messages"

  /** Values starting with this prefix are message keys themselves. */
  val translatablePrefix: String = "i18n_"

  private def bundle(language: ISO639LanguageCode): ResourceBundle =
    ResourceBundle.getBundle(bundleName, new Locale(language.code),
      ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES))

  /** The message of `key` with `{n}` replaced by the n-th value, or empty text when there is none. */
  def translate(key: String, values: Seq[String], language: ISO639LanguageCode): String = {
    val messages = bundle(language)
    Try(messages.getString(key)).toOption match {
      case Some(pattern) =>
        val translated = values.map {
          case value if value.startsWith(translatablePrefix) =>
            val valueKey = value.stripPrefix(translatablePrefix)
            Try(messages.getString(valueKey)).getOrElse(valueKey)
          case value => value
        }
        "\\{(\\d+)\\}".r.replaceAllIn(pattern, m =>
          java.util.regex.Matcher.quoteReplacement(translated.lift(m.group(1).toInt).getOrElse("")))
      case None => s"Key: $key not found, in properties file '$bundleName'"
    }
  }
}
