package pp.util

package object query {

  /** The text as a single-quoted AQL (or JavaScript) string literal. */
  def singleQuoted(text: String): String = "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'"
}
