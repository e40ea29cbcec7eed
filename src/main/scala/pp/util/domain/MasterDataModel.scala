/*
 * Models master data references: id types with an optional revision, and subset types that name an
 * entity. Each subset compares by the UUID inside its id, so a copy with another rev or name
 * equals the original.
 */
package pp.util.domain

import java.util.UUID

import pp.util.domain.Common.{EntityId, EqualByIdentifier}

object MasterDataModel {

  /** Master data kinds that share one collection instead of having their own. */
  object SimpleMasterDataEntityType extends Enumeration {
    val DataSubjectCategory, PersonalDataCategory = Value
  }

  final case class DataSourceId(id: UUID, rev: Option[String] = None) extends EntityId[UUID]
  final case class DataSourceSubset(id: DataSourceId, name: Option[String] = None) extends EqualByIdentifier {
    /**
     * The identifier is id.id rather than id, so rev is left out, whereas DataSourceId's own
     * case-class equality would include it.
     */
    def identifier: Any = id.id
  }

  final case class SimpleMasterDataEntityId(id: UUID, rev: Option[String] = None) extends EntityId[UUID]
  final case class DataSubjectCategory(id: SimpleMasterDataEntityId, name: Option[String]) extends EqualByIdentifier {
    def identifier: Any = id.id
  }
  final case class PersonalDataCategory(id: SimpleMasterDataEntityId, name: Option[String]) extends EqualByIdentifier {
    def identifier: Any = id.id
  }

  final case class PersonalDataItemId(id: UUID, rev: Option[String] = None) extends EntityId[UUID]
  final case class PersonalDataItemSubset(id: PersonalDataItemId, name: Option[String]) extends EqualByIdentifier {
    def identifier: Any = id.id
  }
}
