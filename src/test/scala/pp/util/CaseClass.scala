/*
 * Migration target with CaseClazz's field names and types under another class name.
 */
package pp.util

case class CaseClass(a: String, b: Int, c: Boolean)
