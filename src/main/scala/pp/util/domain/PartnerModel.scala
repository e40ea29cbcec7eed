/*
 * Models a partner, typed as DPO, consultant or reseller, with a start date, an optional end date,
 * admins, a tenant cap and the TenantIds it holds. By default a new partner has no end date, no
 * admins, no tenants and maxTenants 0.
 */
package pp.util.domain

import java.util.UUID

import org.joda.time.DateTime
import pp.util.domain.Common.{EntityId, TenantId}

object PartnerModel {

  final case class PartnerId(id: UUID) extends EntityId[UUID] {
    override def toString: String = id.toString
  }

  object PartnerType extends Enumeration {
    val DPO, Consultant, Reseller = Value
  }

  final case class Partner(id: PartnerId,
                           name: String,
                           partnerType: PartnerType.Value,
                           startDate: DateTime,
                           endDate: Option[DateTime] = None,
                           admins: List[String] = List.empty,
                           maxTenants: Int = 0,
                           tenants: List[TenantId] = List.empty,
                           _rev: Option[String] = None,
                           _deleted: Boolean = false)
}
