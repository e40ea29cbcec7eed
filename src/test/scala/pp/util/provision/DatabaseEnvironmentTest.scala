/*
 * Checks that Database's private getScriptForTenant turns a tenant into a setup script whose
 * database name is the prefixed tenant UUID. A fixed tenant fixture and a template script are
 * built, the placeholder is substituted, and the result must appear inside the script the method
 * returns.
 */
package pp.util.provision

import java.util.UUID

import org.scalatest._
import matchers.should._
import pp.util.domain.Common.{ISO3166CountryCode, TenantId}
import pp.util.domain.MetaModel
import pp.util.domain.TenantModel.{BillingPlan, BillingPlanId, Tenant, TenantStatus}
import pp.util.domain.TenantModel.BillingPlanPackage.Enterprise
import pp.util.domain.TenantModel.FeatureType.assessments
import pp.util.provision.environment.Database

class DatabaseEnvironmentTest extends flatspec.AnyFlatSpec with Matchers with PrivateMethodTester with EitherValues {
  /**
   * The UUID is random per run, so the expected name is always derived from this value rather than
   * hard-coded.
   */
  val testTenantId: UUID = UUID.randomUUID()
  val testTenant: Tenant = Tenant(
    TenantId(testTenantId),
    "acma",
    "acma",
    List("devops@tenant.example"),
    None,
    None,
    ISO3166CountryCode("NL"),
    TenantStatus.Created,
    None,
    BillingPlan(
      BillingPlanId(Enterprise),
      users = 10,
      processingActivities = 999999,
      dataSubjectsStored = 999999,
      apiCalls = 999999,
      domains = 1,
      features = Set(
        assessments
      )
    )
  )

  /**
   * The string is not interpolated, so ${DBNAME} stays literal for the replace below, and
   * stripMargin removes everything up to each '|'.
   */
  val expectedScript: String =
    """var log = require('internal').log;
                         |
                         |log('debug', new Date() + 'Creating database');
                         |
                         |db._createDatabase('${DBNAME}');
                         |
                         |db._useDatabase('${DBNAME}');
                         |
                         |log('debug', new Date() + 'Database created');
                         |var aqlFunctions = require('@arangodb/aql/functions');
                         |
                         |log('debug', new Date() + 'Registering function CREATE::ORG::HIERARCHY');
                         |
                         |""".stripMargin

  "DatabaseSetup" should "return script with dbname replaced with tenant" in {
    // The symbol must match the private method's name, otherwise invokePrivate fails at runtime.
    val getScriptForTenant = PrivateMethod[Either[Throwable, String]]('getScriptForTenant)
    val result = expectedScript.replace("${DBNAME}", MetaModel.DBPrefix + testTenantId)
    val res = Database invokePrivate getScriptForTenant(testTenant, 1.0)
    // A Left makes right.get throw and fails the test; contains lets the generated script run past
    // the expected prefix.
    assert(res.right.get.contains(result))
  }

}
