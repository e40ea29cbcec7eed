/*
 * Source record that the migration demo converts into other case classes.
 */
package pp.util

case class CaseClazz(a: String, b: Int, c: Boolean)
