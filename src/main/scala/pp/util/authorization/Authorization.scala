package pp.util.authorization

import pp.util.domain.Common.RoleAcl
import pp.util.domain.TenantModel.FeatureType

import scala.language.implicitConversions

object Authorization {

  object Roles extends Enumeration {
    val CreateEditProcessing, ViewProcessing, CreateEditAssessment, ViewAssessment, CreateEditDpia, ViewDpia,
    CreateEditBreach, CreateEditUser, CreateEditOrganisation, CreateEditJob,
    UploadDocument, ViewDocument, DeleteDocument = Value
  }

  type Role = Roles.Value

  object RoleGroups extends Enumeration {
    val Administrator, SuperAdministrator, PrivacyOfficer, ChiefPrivacyOfficer = Value
  }

  type RoleGroup = RoleGroups.Value

  /** A condition on the roles of a user: one role, or two conditions joined by and / or. */
  sealed trait Operation {
    def &(other: Operation): Operation = And(this, other)
    def |(other: Operation): Operation = Or(this, other)
  }
  final case class Single(role: Role) extends Operation
  final case class And(left: Operation, right: Operation) extends Operation
  final case class Or(left: Operation, right: Operation) extends Operation

  /** A role stands for the operation that needs it, so roles join with `&` and `|`. */
  implicit def role2Operation(role: Role): Operation = Single(role)

  def verify(roles: List[Role], operation: Operation): Boolean = operation match {
    case Single(role)       => roles.contains(role)
    case And(left, right)   => verify(roles, left) && verify(roles, right)
    case Or(left, right)    => verify(roles, left) || verify(roles, right)
  }

  import Roles._

  /** The roles that only make sense while the tenant has the feature. */
  private val featureRoles: Map[FeatureType.Value, List[Role]] = Map(
    FeatureType.processings     -> List(CreateEditProcessing, ViewProcessing),
    FeatureType.assessments     -> List(CreateEditAssessment, ViewAssessment, CreateEditDpia, ViewDpia),
    FeatureType.documentStorage -> List(UploadDocument, ViewDocument, DeleteDocument)
  )

  /** The roles each role group gets when the tenant has the feature. */
  private val featureDefaultRoles: Map[FeatureType.Value, List[Role]] = Map(
    FeatureType.documentStorage -> List(UploadDocument, ViewDocument)
  )

  /**
   * Drops the roles of features the tenant lacks and adds, with rights 1, the default roles of its
   * features that the role groups do not hold yet.
   */
  def removeAndAddRolesBasedOnFeature(roleGroups: List[RoleGroup], roles: List[RoleAcl], features: List[FeatureType.Value]): List[RoleAcl] = {
    val disabled = featureRoles.filter { case (feature, _) => !features.contains(feature) }.values.flatten.map(_.toString).toSet
    val kept     = roles.filterNot(acl => disabled.contains(acl.role))
    val added = if (roleGroups.isEmpty) Nil else features.flatMap(featureDefaultRoles.getOrElse(_, Nil)).map(_.toString)
      .filterNot(role => kept.exists(_.role == role)).distinct.map(RoleAcl(_, 1))
    kept ++ added
  }
}
