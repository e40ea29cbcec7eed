/*
 * Migrates one CaseClazz value into five target case classes and prints each result. migrateTo
 * comes from pp.util.ops, and genericMigration needs the imported cats and shapeless monoid
 * instances in implicit scope to resolve.
 */
package pp.util

import cats.instances.all._
import pp.util.ops._
import pp.util.domain.Migration
import pp.util.instance.ShapelessMonoidInstances._

object ProductMigrationTest extends App {

  /**
   * The same input feeds every migration below, so the printed results differ only by target type.
   */
  private val inputCaseClazz = CaseClazz("abc", 123, c = true)

  println(s"Migration to case-class with different name: ${inputCaseClazz.migrateTo(Migration.genericMigration[CaseClazz, CaseClass]).toString}")
  println(s"Migration to case-class with fewer fields: ${inputCaseClazz.migrateTo(Migration.genericMigration[CaseClazz, CaseClazzTrimmed]).toString}")
  println(s"Migration to case-class with reordered fields: ${inputCaseClazz.migrateTo(Migration.genericMigration[CaseClazz, CaseClazzShuffled]).toString}")
  println(s"Migration to case-class with additional fields with empty default values: ${inputCaseClazz.migrateTo(Migration.genericMigration[CaseClazz, CaseClazzWithExtraFields]).toString}")
  println(s"Migration to case-class with different and reordered fields: ${inputCaseClazz.migrateTo(Migration.genericMigration[CaseClazz, EvolvedCaseClazz]).toString}")
}
