/*
 * Checks the circe JSON mapping of a Partner in both directions, using fixtures from the companion
 * object. A fixed Partner must encode to one exact compact string. A differently ordered string
 * with an extra tenantCount key must decode back to that Partner. A string lacking the name key
 * must fail to decode.
 */
package pp.util.store

import org.scalatest.EitherValues
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import pp.util.domain.PartnerModel
import pp.util.domain.PartnerModel.{Partner, PartnerId, PartnerType}

import java.util.UUID

class PartnerSerializationTest extends AnyFlatSpec with Matchers with EitherValues {
    import io.circe.Printer
    import io.circe.parser.decode
    import io.circe.syntax._
    import PartnerImplicits.{partnerDecoder, partnerCategoryEncoder}

    "Partner model" should "get encoded to json" in {
      // The check compares whole strings, so key order and spacing matter. Fields the fixture
      // leaves unset must print exactly as shown, for example maxTenants 0 and _deleted false.
      Printer.noSpaces.print(PartnerSerializationTest.partner.asJson) shouldBe PartnerSerializationTest.partnerJsonString
    }

    "partner json" should "be decoded to partner object" in {
      // right.value fails the test with the Left's error if decoding fails. Equality then checks
      // every field, including startDate.
      decode[PartnerModel.Partner](PartnerSerializationTest.partnerJsonStringWithTenantCount).right.value shouldBe PartnerSerializationTest.partner
    }

    "partner invalid json" should "not be decoded to partner object" in {
      // Only the Left is checked. The input has "nam" instead of "name" and a null maxTenants, and
      // either could cause the failure.
      decode[PartnerModel.Partner](PartnerSerializationTest.partnerInvalidJsonString).isLeft shouldBe true
    }

}

object PartnerSerializationTest {
  import org.joda.time.format.DateTimeFormat

  /**
   * The quoted 'Z' plus withZoneUTC parse this as a UTC instant, matching the startDate text in
   * the JSON fixtures.
   */
  private val startDate = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZoneUTC.parseDateTime("2014-09-29T09:20:00.000Z")

  private val partner = Partner(
    id = PartnerId(UUID.fromString("e7698804-1a1d-11e9-ab14-d663bd873d93")),
    name = "partnerco",
    partnerType=PartnerType.DPO,
    startDate = startDate,
    admins = List("admin@partnerco.example"))

  private val partnerJsonString = """{"name":"partnerco","admins":["admin@partnerco.example"],"maxTenants":0,"partnerType":"DPO","_rev":null,"startDate":"2014-09-29T09:20:00.000Z","_deleted":false,"endDate":null,"tenants":[],"id":"e7698804-1a1d-11e9-ab14-d663bd873d93"}""".stripMargin

  private val partnerJsonStringWithTenantCount = """{"name":"partnerco","_deleted":false,"endDate":null,"admins":["admin@partnerco.example"],"tenants":[],"id":"e7698804-1a1d-11e9-ab14-d663bd873d93","maxTenants":0,"tenantCount":0,"partnerType":"DPO","_rev":null,"startDate":"2014-09-29T09:20:00.000Z"}""".stripMargin

  private val partnerInvalidJsonString = """{"nam":"partnerco","_deleted":false,"endDate":null,"admins":["admin@partnerco.example"],"id":"e7698804-1a1d-11e9-ab14-d663bd873d93","maxTenants":null,"partnerType":"DPO","_rev":null,"startDate":"2014-09-29T09:20:00.000Z"}""".stripMargin
}
