/*
 * Holds only a and c, typed as in CaseClazzWithExtraFields, without b.
 */
package pp.util

case class CaseClazzTrimmed(a: String, c: Boolean)
