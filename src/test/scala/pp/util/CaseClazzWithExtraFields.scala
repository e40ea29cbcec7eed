/*
 * Holds five fields; a, b and c share types across classes here.
 */
package pp.util

case class CaseClazzWithExtraFields(a: String, b: Int, c: Boolean, d: List[String], e: Option[Int])
