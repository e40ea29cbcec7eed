/*
 * Models tenants and their billing plans. A Tenant has a status, a country and a BillingPlan, and
 * the plan holds per-resource limits and the set of features it enables. Authorization reads
 * FeatureType to drop or add roles.
 */
package pp.util.domain

import pp.util.domain.Common.{ISO3166CountryCode, TenantId}

object TenantModel {

  object TenantStatus extends Enumeration {
    val Created, Active, Deactivated = Value
  }

  object BillingPlanPackage extends Enumeration {
    val Starter, Professional, Enterprise = Value
  }

  object FeatureType extends Enumeration {
    /**
     * Authorization maps processings, assessments and documentStorage to roles. sso has no entry
     * there, so it never removes or adds any role.
     */
    val processings, assessments, documentStorage, sso = Value
  }

  final case class BillingPlanId(id: BillingPlanPackage.Value)

  /**
   * features is a Set, so a feature listed twice counts once.
   */
  final case class BillingPlan(id: BillingPlanId,
                               users: Int,
                               processingActivities: Int,
                               dataSubjectsStored: Int,
                               apiCalls: Int,
                               domains: Int,
                               features: Set[FeatureType.Value])

  /** A customer; without a legal entity name its root organisation takes the tenant's name. */
  final case class Tenant(id: TenantId,
                          name: String,
                          contactPersonName: String,
                          email: List[String],
                          gdprContactPersonPhoneNumber: Option[String],
                          gdprContactPersonEmail: Option[String],
                          country: ISO3166CountryCode,
                          status: TenantStatus.Value,
                          processorSelectionProcess: Option[String],
                          plan: BillingPlan,
                          legalEntityName: String = "")
}
