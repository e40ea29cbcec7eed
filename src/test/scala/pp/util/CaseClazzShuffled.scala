/*
 * Holds a, c and b: CaseClazzWithExtraFields's first three fields, reordered.
 */
package pp.util

case class CaseClazzShuffled(a: String, c: Boolean, b: Int)
