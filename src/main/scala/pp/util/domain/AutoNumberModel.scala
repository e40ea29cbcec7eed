/*
 * Models the counters that number entities: each EntityType value carries its number prefix, and
 * an AutoNumber ties a counter id, optionally scoped to a parent, to a non-empty prefix and a
 * positive count.
 */
package pp.util.domain

import java.util.UUID

import eu.timepit.refined.api.Refined
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.numeric.Positive

object AutoNumberModel {

  /** The kinds of entity that are numbered, each with the prefix of its numbers. */
  object EntityType extends Enumeration {
    final case class EntityTypeValue(prefix: String) extends super.Val
    /**
     * The cast succeeds because both values of this enumeration are built as EntityTypeValue.
     */
    implicit def valueToEntityType(value: Value): EntityTypeValue = value.asInstanceOf[EntityTypeValue]

    val dataSubject: EntityTypeValue = EntityTypeValue("REQ")
    val dataSubjectRequest: EntityTypeValue = EntityTypeValue("DSR")
  }

  final case class AutoNumberId(entityType: EntityType.Value, maybeParentId: Option[UUID] = None)

  final case class AutoNumber(id: AutoNumberId, prefix: String Refined NonEmpty, count: Long Refined Positive)
}
