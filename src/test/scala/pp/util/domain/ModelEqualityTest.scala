/*
 * Checks that the equals methods of five models base equality on the UUID inside their identifier.
 * Each group has three fixtures in the companion object: a reference value, a value built from the
 * same UUID, and a value with a random UUID. The first pair must be equal and the first and third
 * must differ. For the four groups whose fixtures carry optional fields, the matching value leaves
 * those fields out, so these tests fail if equals starts comparing them.
 */
package pp.util.domain

import cats.syntax.option._
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common.OrganisationEntityId
import pp.util.domain.MasterDataModel._
import pp.util.domain.OrganisationModel.OrganisationSubset

import java.util.UUID

class ModelEqualityTest extends AnyWordSpec with Matchers with EitherValues {

  import ModelEqualityTest._

  "Organisation subset model equals method" should {
    "compare two objects based on the identifier" in {
      // Both values wrap the same OrganisationEntityId instance, so this passes whether equals
      // compares the id structurally or only by its UUID.
      organisationSubset.equals(organisationSubset2) shouldBe true
    }
    "fail with different objects" in {
      organisationSubset.equals(organisationSubset3) shouldBe false
    }
  }

  "Datasource subset model equals method" should {
    "return true when id of objects are same" in {
      // dataSourceSubset1 has an optional string in its id and the name DS1, while
      // dataSourceSubset2 is built from the UUID alone, so passing means equals ignores both
      // extras.
      dataSourceSubset1.equals(dataSourceSubset2) shouldBe true
    }
    "return false when object ids dont match" in {
      dataSourceSubset1.equals(dataSourceSubset3) shouldBe false
    }
  }

  "Datasubject category model equals method" should {
    "return true when id of objects are same" in {
      dsc1.equals(dsc2) shouldBe true
    }
    "return false when object ids dont match" in {
      dsc1.equals(dsc3) shouldBe false
    }
  }

  "Personal data category model equals method" should {
    "return true when id of objects are same" in {
      pdc1.equals(pdc2) shouldBe true
    }
    "return false when object ids dont match" in {
      pdc1.equals(pdc3) shouldBe false
    }
  }

  "Personal data item subset model equals method" should {
    "return true when id of objects are same" in {
      pdi1.equals(pdi2) shouldBe true
    }
    "return false when object ids dont match" in {
      pdi1.equals(pdi3) shouldBe false
    }
  }

}

object ModelEqualityTest {
  /**
   * Parsed from a fixed literal so the matching fixtures below can rebuild an equal UUID.
   */
  val organisationEntityId: OrganisationEntityId = OrganisationEntityId(UUID.fromString("5b88a708-93d5-11e8-9eb6-529269fb1459"))
  val organisationSubset: OrganisationSubset = OrganisationSubset(organisationEntityId)
  val organisationSubset2: OrganisationSubset = OrganisationSubset(organisationEntityId)

  /**
   * Generated once when the object is first initialised; it differs from the fixed UUID, which is
   * what makes organisationSubset3 unequal.
   */
  val organisationEntityId2: OrganisationEntityId = OrganisationEntityId(UUID.randomUUID())
  val organisationSubset3: OrganisationSubset = OrganisationSubset(organisationEntityId2)

  val dataSourceId: DataSourceId =  DataSourceId(UUID.fromString("3b021759-3321-4f8e-9703-0e149ecd49b3"), "_XJWck4C--_".some)
  val dataSourceId2: DataSourceId = DataSourceId( UUID.randomUUID() )

  val dataSourceSubset1: DataSourceSubset = DataSourceSubset(dataSourceId, "DS1".some)
  /**
   * A fresh DataSourceId from the same UUID literal rather than a reuse of dataSourceId, so
   * equality cannot come from sharing one instance.
   */
  val dataSourceSubset2: DataSourceSubset = DataSourceSubset(DataSourceId(UUID.fromString("3b021759-3321-4f8e-9703-0e149ecd49b3")))
  val dataSourceSubset3: DataSourceSubset = DataSourceSubset(dataSourceId2)

  val dscId = SimpleMasterDataEntityId(UUID.fromString("4abc30b1-b729-4e0a-ace1-af6817969e27"), "_XJWck4C--_".some)
  val dscId2 = SimpleMasterDataEntityId(UUID.randomUUID())
  val dsc1 = DataSubjectCategory(dscId, "DSC1".some)
  /**
   * Only the UUID is kept, and the second field is None where dsc1 has DSC1.
   */
  val dsc2 = DataSubjectCategory(SimpleMasterDataEntityId(UUID.fromString("4abc30b1-b729-4e0a-ace1-af6817969e27")), None)
  val dsc3 = DataSubjectCategory(dscId2, None)

  val pdcId = SimpleMasterDataEntityId(UUID.fromString("1c5b1163-12ea-43a6-96fc-bd00bc9a4924"), "_XJWaVF2--_".some)
  val pdcId2 = SimpleMasterDataEntityId(UUID.randomUUID())
  val pdc1 = PersonalDataCategory(pdcId, "PDC1".some)
  val pdc2 = PersonalDataCategory(SimpleMasterDataEntityId(UUID.fromString("1c5b1163-12ea-43a6-96fc-bd00bc9a4924")), None)
  val pdc3 = PersonalDataCategory(pdcId2, None)

  val pdiId = PersonalDataItemId(UUID.fromString("8dfa8b91-37c4-4fa5-b3d1-a7a907a25a20"), "_XJWaVF2--_".some)
  val pdiId2 = PersonalDataItemId(UUID.randomUUID())
  val pdi1 = PersonalDataItemSubset(pdiId, "PDI1".some)
  val pdi2 = PersonalDataItemSubset(PersonalDataItemId(UUID.fromString("8dfa8b91-37c4-4fa5-b3d1-a7a907a25a20")), None)
  /**
   * Same pattern as dsc3 and pdc3: a random id with no second value, expected unequal to pdi1.
   */
  val pdi3 = PersonalDataItemSubset(pdiId2, None)

}
