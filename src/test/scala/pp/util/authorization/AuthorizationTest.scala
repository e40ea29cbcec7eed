/*
 * Checks two things in the authorization helpers. First, combining roles with | and & builds
 * left-nested Or and And trees of Single leaves, and verify evaluates those trees against a list
 * of granted roles. Second, removeAndAddRolesBasedOnFeature reshapes the PrivacyOfficer role list
 * for a given set of tenant features. The trees are compared by structural equality. The filtering
 * results are compared as role strings, keeping only entries whose rights equal 1.
 */
package pp.util.authorization

import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.authorization.Authorization.Roles._
import pp.util.authorization.Authorization._
import pp.util.domain.Common
import pp.util.domain.TenantModel.FeatureType

class AuthorizationTest extends AnyWordSpec with Matchers with EitherValues {

  "Authorization" should {
    "return all OR" in {
      /**
       * Both operators are left-associative, so each | takes the tree built so far as its left
       * operand; four roles therefore nest three Or levels deep on the left.
       */
      val operation: Operation = CreateEditProcessing | CreateEditAssessment | CreateEditBreach | CreateEditUser
      val expectedRoleClass = Or(Or(Or(Single(CreateEditProcessing), Single(CreateEditAssessment)), Single(CreateEditBreach)), Single(CreateEditUser))
      operation shouldBe expectedRoleClass
    }

    "return all AND" in {
      val operation: Operation = CreateEditProcessing & CreateEditAssessment & CreateEditBreach & CreateEditUser
      val expectedRoleClass = And(And(And(Single(CreateEditProcessing), Single(CreateEditAssessment)), Single(CreateEditBreach)), Single(CreateEditUser))
      operation shouldBe expectedRoleClass
    }

    "return mix of AND, OR" in {
      /**
       * Scala gives & higher precedence than |, so this parses as (Processing & Assessment) |
       * (Breach & User), not as a left-to-right chain.
       */
      val operation: Operation = CreateEditProcessing & CreateEditAssessment | CreateEditBreach & CreateEditUser
      val expectedRoleClass = Or(And(Single(CreateEditProcessing), Single(CreateEditAssessment)), And(Single(CreateEditBreach), Single(CreateEditUser)))
      operation shouldBe expectedRoleClass
    }

    "return with odd number of roles" in {
      val operation: Operation = CreateEditProcessing & CreateEditAssessment | CreateEditUser
      val expectedRoleClass = Or(And(Single(CreateEditProcessing), Single(CreateEditAssessment)), Single(CreateEditUser))
      operation shouldBe expectedRoleClass

      // Only the right branch of the Or matches here: CreateEditUser alone is enough.
      verify(List(CreateEditUser), operation) shouldBe true
      // Processing alone fails the inner And and lacks User, so both Or branches fail.
      verify(List(CreateEditProcessing), operation) shouldBe false
      verify(List(CreateEditProcessing, CreateEditAssessment, CreateEditUser), operation) shouldBe true
    }

    "return with single role" in {
      /**
       * The role is not wrapped in Single and is passed to verify directly.
       */
      val operation = CreateEditProcessing
      verify(List(CreateEditUser), operation) shouldBe false
      verify(List(CreateEditProcessing), operation) shouldBe true
      // Extra roles in the granted list do not stop a match.
      verify(List(CreateEditProcessing, CreateEditAssessment, CreateEditUser), operation) shouldBe true
    }

    "return with inner grouping condition" in {
      /**
       * The parentheses lift the And with CreateEditBreach to the root of the tree, so every
       * passing list must contain CreateEditBreach.
       */
      val operation: Operation = (CreateEditProcessing & CreateEditAssessment | CreateEditUser) & CreateEditBreach
      val expectedRoleClass = And(Or(And(Single(CreateEditProcessing), Single(CreateEditAssessment)), Single(CreateEditUser)), Single(CreateEditBreach))
      operation shouldBe expectedRoleClass

      verify(List(CreateEditProcessing, CreateEditAssessment, CreateEditBreach), operation) shouldBe true
      // Breach plus User passes: the root And holds, and the inner Or holds through its User
      // branch.
      verify(List(CreateEditBreach, CreateEditUser), operation) shouldBe true
      // Breach alone satisfies the root's right side, but the inner Or has neither Processing with
      // Assessment nor User.
      verify(List(CreateEditBreach), operation) shouldBe false
    }

     "verify roles filtering when dpia roles are disabled" in {
        val roleGroups = List(
          RoleGroups.PrivacyOfficer
        )
        // Each of these roles gets rights 1, while the two dpia roles below get 0. The final check
        // keeps only entries with rights 1.
        val roles = List(CreateEditProcessing, ViewProcessing,
                         ViewAssessment, CreateEditAssessment).map(Common.RoleAcl(_, 1)) ++
                         List(Common.RoleAcl(CreateEditDpia, 0), Common.RoleAcl(ViewDpia, 0))
        val features = List(FeatureType.assessments)

        val expectedRoles = removeAndAddRolesBasedOnFeature(
           roleGroups,
           roles,
           features
        )

        // The processing roles had rights 1 on input but are absent from the result's rights-1
        // roles. The dpia roles stay excluded, leaving the two assessment roles in input order.
        expectedRoles.filter(_.rights == 1).map(_.role) shouldBe List(ViewAssessment, CreateEditAssessment).map(_.toString)
     }

     "verify roles filtering assessment feature is enabled" in {
        val roleGroups = List(
          RoleGroups.PrivacyOfficer
        )
        val roles = List(CreateEditProcessing, ViewProcessing,
                         ViewAssessment, CreateEditAssessment, CreateEditDpia, ViewDpia).map(Common.RoleAcl(_, 1)) ++
                         List()
        val features = List(FeatureType.assessments)

        val expectedRoles = removeAndAddRolesBasedOnFeature(
           roleGroups,
           roles,
           features
        )

        // With the dpia roles at rights 1 and only the assessments feature on, they survive after
        // the assessment roles, in input order.
        expectedRoles.filter(_.rights == 1).map(_.role) shouldBe List(ViewAssessment, CreateEditAssessment, CreateEditDpia, ViewDpia).map(_.toString)
     }

     "verify roles filtering when document roles are missing" in {
       val roleGroups = List(
         RoleGroups.PrivacyOfficer
       )
       val roles = List(CreateEditProcessing, ViewProcessing,
                        ViewAssessment, CreateEditAssessment).map(Common.RoleAcl(_, 1)) ++
                        List(Common.RoleAcl(CreateEditDpia, 0), Common.RoleAcl(ViewDpia, 0))
       val features = List(FeatureType.assessments, FeatureType.documentStorage)

       val expectedRoles = removeAndAddRolesBasedOnFeature(
          roleGroups,
          roles,
          features
       )

       // The input had no document roles, yet with documentStorage enabled the result holds
       // UploadDocument and ViewDocument at rights 1. DeleteDocument is not among them.
       expectedRoles.filter(_.rights == 1).map(_.role) shouldBe List(
          ViewAssessment,
          CreateEditAssessment,
          UploadDocument,
          ViewDocument).map(_.toString)
    }

    "verify roles filtering when document roles are present" in {
       val roleGroups = List(
         RoleGroups.PrivacyOfficer
       )
       val roles = List(CreateEditProcessing, ViewProcessing,
                        ViewAssessment, CreateEditAssessment, UploadDocument, ViewDocument, DeleteDocument).map(Common.RoleAcl(_, 1)) ++
                        List(Common.RoleAcl(CreateEditDpia, 0), Common.RoleAcl(ViewDpia, 0))
       val features = List(FeatureType.assessments, FeatureType.documentStorage)

       val expectedRoles = removeAndAddRolesBasedOnFeature(
          roleGroups,
          roles,
          features
       )

       // When DeleteDocument is already present with rights 1, it is kept alongside the two added
       // document roles.
       expectedRoles.filter(_.rights == 1).map(_.role) shouldBe List(
          ViewAssessment,
          CreateEditAssessment,
          UploadDocument,
          ViewDocument,
          DeleteDocument).map(_.toString)
    }
  }
}
