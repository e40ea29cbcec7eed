package pp.util.domain

/** The databases and collections of the platform's ArangoDB. */
object MetaModel {

  /** A tenant's database is this prefix followed by the tenant id. */
  val DBPrefix: String = "DB_"

  object Collections {
    val UsersCollection: String = "User"
    val OrganisationCollection: String = "Organisation"
    val CountryCollection: String = "Country"
    val NotificationCollection: String = "Notification"
    val JobCollection: String = "Job"
    val AutoNumberCollection: String = "AutoNumber"

    val DocumentCollections: List[String] = List(UsersCollection, OrganisationCollection, CountryCollection,
      NotificationCollection, JobCollection, AutoNumberCollection)

    /** Edge collections. */
    val UserBelongsToOrgRelation: String = "USER_BELONGS_TO_ORG"
    val OrganisationInCountryRelation: String = "ORGANISATION_IN_COUNTRY"
    val OrganisationHasParentRelation: String = "ORGANISATION_HAS_PARENT"

    val Relations: List[String] = List(UserBelongsToOrgRelation, OrganisationInCountryRelation, OrganisationHasParentRelation)

    val AllCollections: List[String] = DocumentCollections ++ Relations
  }
}
