/*
 * Checks that the circe codecs from OrganisationImplicits decode Organisation JSON and encode an
 * Organisation back to an exact string. The fixtures sit in a nested object that each test
 * imports. They are a built Organisation, a JSON string that must decode, one that must not, and
 * the exact compact text the encoder must produce. Decoding is checked field by field, while
 * encoding is checked by whole-string equality.
 */
package pp.util.store

import cats.syntax.option._
import io.circe.syntax._
import io.circe.parser.decode
import org.scalatest.EitherValues
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common._
import pp.util.domain.OrganisationModel._
import pp.util.store.OrganisationImplicits._

import java.util.UUID

class OrganisationSerializationTest extends AnyWordSpec with Matchers with EitherValues {

  object OrganisationSerializationTest {
    val sampleOrganisationJsonObject =
      // The parent is given only by id through OrganisationSubset, so the expected encoding shows
      // its other fields as null, or false for _deleted.
      Organisation(
        id = OrganisationEntityId(UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2")),
        name = "org name",
        country = Country(
          code = ISO3166CountryCode("NL"),
          name = Some("Netherlands")
        ),
        orgType = OrganisationEntityType.legalentity,
        isInternal = true,
        note = "test note".some,
        parentOrgEntity = OrganisationSubset(OrganisationEntityId(UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd4"))).some,
        additionalContactDetails = None,
        dataProtectionOfficer = OrganisationMember(name = "officer".some).some,
        representative = OrganisationMember(name = "representative".some).some
      )

    /**
     * Decoding this string is expected to give a Left; the test checks only that, not which field
     * causes the failure.
     */
    val invalidOrganisationString = "{\"name\":\"Org name\",\"isInternal\":true,\"country\":{\"code\":\"NL\",\"name\":\"Netherlands\"},\"id\":\"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2\",\"_rev\":\"\", \"_deleted\": false,\"orgType\":\"legalentity\"}"

    /**
     * Carries keys such as tags, isRootOrg, _id and _key, plus a fully populated nested parent,
     * and decoding must still succeed with all of them present.
     */
    val organisationJsonString =
      """{"_deleted":false,"_rev":"","tags":[],"contactDetail":{"address":"dummy address1","email":"admin@company.example","workPhone":"484-12"}, "country":{"_id":"Country\/NL","_key":"NL","_rev":"","id":"NL","name":"Netherlands"},"dataProtectionOfficer":{"address":"add1","email":"email1","name":"officer1","workPhone":"eee"},"id":"3d5f37ba-eb9c-46ed-b7c6-dace05f46bc5","isInternal":true,"name":"org name","note":"test note","orgType":"legalentity","parentOrgEntity":{"_deleted":false,"_id":"Organisation\/894382bc-49cd-4c61-aa2b-6238a189c62e","_rev":"","contactDetail":{"email":"user@mail.example","workPhone":"123"},"country":{"id":"NL"},"dataProtectionOfficer":{"email":"asd","name":"p[1","workPhone":"asd"},"id":"894382bc-49cd-4c61-aa2b-6238a189c62e","isInternal":true,"name":"xa1","orgType":"legalentity","representative":{"email":"asdad","name":"adad","workPhone":"asdasd"}},"representative":{"address":"addr2","email":"email2","name":"representative","workPhone":"22"},"isRootOrg":false}""".stripMargin

    /**
     * Expected noSpaces output, compared as one string. Key order matters, as does null for unset
     * options such as additionalContactDetails, and so does the absence of a top-level country key
     * even though the sample sets one.
     */
    val decodedOrganisationString = "{\"parentOrgEntity\":{\"_deleted\":false,\"country\":null,\"id\":\"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd4\",\"_rev\":null,\"name\":null,\"isInternal\":null},\"_deleted\":false,\"additionalContactDetails\":null,\"contactDetail\":null,\"isRootOrg\":false,\"id\":\"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2\",\"organisations\":null,\"_rev\":null,\"orgType\":\"legalentity\",\"name\":\"org name\",\"dataProtectionOfficer\":{\"name\":\"officer\"},\"isInternal\":true,\"representative\":{\"name\":\"representative\"},\"note\":\"test note\"}"
  }

  "Parsing an organisation from Json" should {

    "succeed from valid Json with organisation as JsonString" in {
      import OrganisationSerializationTest._
      val organisation = decode[Organisation](organisationJsonString)
      organisation.isRight should be(true)
      // Only the name is compared with the sample; the other fixture values differ from this JSON.
      organisation.right.value.name should be(sampleOrganisationJsonObject.name)
      // "officer1" comes from the JSON rather than the sample, whose officer is "officer"; each
      // .get throws and fails the test if the member or its name decodes to None.
      organisation.right.value.dataProtectionOfficer.get.name.get should be("officer1")
      organisation.right.value.representative.get.name.get should be("representative")
    }

    "fail with invalid json" in {
      import OrganisationSerializationTest._
      val am = decode[Organisation](invalidOrganisationString)
      // Any Left passes, whatever the decoding error is.
      am.isRight shouldBe false
    }
  }

  "Converting an organisation to Json" should {
    "result in a valid Json structure when message is a Json Object" in {
      import OrganisationSerializationTest._
      // Field order in the encoder's output decides whether this equals the expected string, so
      // reordering the encoder breaks the test.
      val organisation = sampleOrganisationJsonObject.asJson.noSpaces
      organisation should be(decodedOrganisationString)
    }
  }

}
