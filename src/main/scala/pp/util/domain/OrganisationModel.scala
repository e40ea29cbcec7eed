/*
 * Models organisations and the lighter references to them. An Organisation holds its country,
 * type, contacts, optional parent and child subsets. OrganisationSubset is the reference form that
 * users and other organisations carry. Almost all fields are optional with None defaults, so a
 * subset needs only its id.
 */
package pp.util.domain

import pp.util.domain.Common.{EqualByIdentifier, ISO3166CountryCode, OrganisationEntityId}

object OrganisationModel {

  final case class Country(code: ISO3166CountryCode, name: Option[String] = None)

  /**
   * The value names are lower case, and they are the exact text that Enumeration's toString and
   * withName use.
   */
  object OrganisationEntityType extends Enumeration {
    val legalentity, department = Value
  }

  /**
   * Every contact field is optional, so OrganisationMember() is a valid empty contact.
   */
  final case class OrganisationMember(name: Option[String] = None,
                                      address: Option[String] = None,
                                      email: Option[String] = None,
                                      workPhone: Option[String] = None)

  final case class OrganisationSubset(id: OrganisationEntityId,
                                      name: Option[String] = None,
                                      country: Option[Country] = None,
                                      isInternal: Option[Boolean] = None,
                                      _rev: Option[String] = None,
                                      _deleted: Boolean = false) extends EqualByIdentifier {
    /**
     * The identifier is the whole OrganisationEntityId, which wraps only a UUID. Subsets with the
     * same id are therefore equal whatever their name, country, revision or deletion flag.
     */
    def identifier: Any = id
  }

  /** An organisation; its country is a relation to the Country collection, not a stored field. */
  final case class Organisation(id: OrganisationEntityId,
                                name: String,
                                country: Country,
                                orgType: OrganisationEntityType.Value,
                                isInternal: Boolean,
                                note: Option[String] = None,
                                parentOrgEntity: Option[OrganisationSubset] = None,
                                additionalContactDetails: Option[List[OrganisationMember]] = None,
                                dataProtectionOfficer: Option[OrganisationMember] = None,
                                representative: Option[OrganisationMember] = None,
                                contactDetail: Option[OrganisationMember] = None,
                                organisations: Option[List[OrganisationSubset]] = None,
                                isRootOrg: Boolean = false,
                                _rev: Option[String] = None,
                                _deleted: Boolean = false)
}
