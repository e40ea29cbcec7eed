/*
 * Puts c before a and adds optional z, found nowhere else.
 */
package pp.util

case class EvolvedCaseClazz(c: Boolean, z: Option[String], a: String)
