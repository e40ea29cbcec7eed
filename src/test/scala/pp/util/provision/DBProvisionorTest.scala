/*
 * Integration test that provisions tenant databases through Database.setUp against ArangoDB, using
 * the db handle from BaseArangoDBTest, then checks that each tenant database exists, holds the
 * expected collections and has its country data seeded. The companion object fixes random tenant
 * ids that both the tests and the cleanup read. afterEach drops both tenant databases after every
 * test, and afterAll shuts the driver down once. The second test checks that a quote in the legal
 * entity name still lets provisioning succeed.
 */
package pp.util.provision

import java.util.UUID

import com.arangodb.ArangoDatabase
import org.scalatest.{BeforeAndAfterAll, BeforeAndAfterEach, EitherValues}
import org.scalatest.compatible.Assertion
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.domain.Common.TenantId
import pp.util.domain.MasterDataModel.SimpleMasterDataEntityType
import pp.util.domain.MetaModel.Collections.{AllCollections, CountryCollection}
import pp.util.domain.MetaModel.DBPrefix
import pp.util.provision.DBProvisionorTest.dbName
import pp.util.provision.environment.Database
import pp.util.store.BaseArangoDBTest

import scala.jdk.CollectionConverters._

object DBProvisionorTest {

  /**
   * Drawn once per run, so each run provisions a database name unused by earlier runs.
   */
  val tenantUUID: UUID = UUID.randomUUID()

  val tenantId: TenantId = TenantId(tenantUUID)

  /**
   * Built the same way the tests look up the tenant database, DBPrefix followed by the UUID
   * string.
   */
  val dbName: String = s"$DBPrefix${tenantUUID.toString}"

  /** The tenant of the second test, whose legal entity name has a quote; afterEach drops it too. */
  val quotedNameTenantId: TenantId = TenantId(UUID.randomUUID())

}

class DBProvisionorTest
  extends AnyWordSpec
    with BaseArangoDBTest
    with EitherValues
    with BeforeAndAfterEach
    with BeforeAndAfterAll
    with Matchers {

  "DBProvisionorTest" can {
    "Setup the database from the database provisioning script" should {
      "Setup the collections and the relations" in {
        val tenant = getDefaultTenant(DBProvisionorTest.tenantId)
        val result = Database.setUp(tenant)
        result.isRight shouldBe true
        val databases = db.getDatabases.asScala.toSeq
        databases should contain (s"$DBPrefix${DBProvisionorTest.tenantId.id}")
        /**
         * Opens the tenant database by name; the assertions below then read its collections.
         */
        val tenantDB = db.db(dbName)
        validateDBStructure(tenantDB)
        validateDocumentsAreInserted(tenantDB)
      }
      "Provision tenant with legal entity name having ' " in {
        val tenantId = DBProvisionorTest.quotedNameTenantId
        /**
         * Only legalEntityName differs from the default tenant, so any failure points at quote
         * handling.
         */
        val tenant = getDefaultTenant(tenantId).copy(legalEntityName = "test'")
        val result = Database.setUp(tenant)
        result.isRight shouldBe true
        val databases = db.getDatabases.asScala.toSeq
        databases should contain (s"$DBPrefix${tenantId.id}")
        val tenantDB = db.db(s"$DBPrefix${tenantId.id}")
        validateDBStructure(tenantDB)
        validateDocumentsAreInserted(tenantDB)
      }
    }
  }

  override protected def afterEach(): Unit = {
    // A failed drop fails the test, so the next test never starts against a leftover tenant
    // database. Both tests' tenant databases are dropped.
    dropDatabase(DBProvisionorTest.tenantId).flatMap(_ => dropDatabase(DBProvisionorTest.quotedNameTenantId)) match {
      case Left(error) =>
        fail(error)
      case _ =>
        log.debug("Database clean up done, starting with clean test.")
    }
  }

  /**
   * Closes the shared driver once, after every test and its afterEach cleanup have run.
   */
  override protected def afterAll(): Unit = db.shutdown()

  private def validateDBStructure(tenantDB: ArangoDatabase): Assertion = {
    val collections = tenantDB.getCollections.asScala.map(_.getName)
    // simple master data entity types are not expected as collections
    collections should contain allElementsOf AllCollections.filter(c =>
      !SimpleMasterDataEntityType.values.toList.map(_.toString).contains(c)
    )
  }

  private def validateDocumentsAreInserted(tenantDB: ArangoDatabase): Assertion = {
    // The count must match exactly, so any change to the seeded country data must update this
    // number.
    tenantDB.collection(CountryCollection).count().getCount shouldBe 257
  }
}
