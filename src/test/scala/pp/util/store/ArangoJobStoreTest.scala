/*
 * Checks that the job store's in-progress count reflects the job documents in one tenant's
 * database. The companion object holds the fixtures: two job documents that differ in id, name and
 * status, a fixed tenant id, a handle on that tenant's database and the store under test.
 * beforeAll registers a user context, drops the tenant database and sets it up again. The first
 * test expects zero, the second inserts both jobs and expects one, and afterAll drops the database
 * and shuts down both connections.
 */
package pp.util.store

import java.util.UUID

import org.scalatest.{ BeforeAndAfterAll, EitherValues }
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import pp.util.authorization.Authorization.{Roles, RoleGroups}
import pp.util.authorization.{OrganisationContext, UserContext}
import pp.util.domain.Common.{TenantId, UserId}
import pp.util.provision.environment.Database
import pp.util.rest.XAuthHeader
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo
import pp.util.domain.MetaModel.{ Collections => coll }

import scala.collection.JavaConverters._

object ArangoJobStoreTest extends BaseArangoDBTest {
  val jobAsJson =
    """{
    |  "id" : "31169eb2-7dfc-4e31-8b84-9f232fec2b51",
    |  "name" : "job1",
    |  "status" : "In Progress",
    |  "startedBy" : {
    |    "_deleted" : false,
    |    "lastName" : null,
    |    "firstName" : "test",
    |    "id" : "db70614b-da6b-4a56-8569-0ca25dab6fac",
    |    "_rev" : null
    |  },
    |  "entityType" : "DataSource",
    |  "entity" : "",
    |  "startedAt" : "2010-06-29T23:20:00.000Z",
    |  "completedAt" : "2010-06-29T23:20:00.000Z",
    |  "dependencyTree" : ""
    |}""".stripMargin

  val jobAsJson1 =
    """{
    |  "id" : "6e58bfea-c5c5-4470-9650-6812fa8fb473",
    |  "name" : "job2",
    |  "status" : "Failed",
    |  "startedBy" : {
    |    "_deleted" : false,
    |    "lastName" : null,
    |    "firstName" : "test",
    |    "id" : "db70614b-da6b-4a56-8569-0ca25dab6fac",
    |    "_rev" : null
    |  },
    |  "entityType" : "DataSource",
    |  "entity" : "",
    |  "startedAt" : "2010-06-29T23:20:00.000Z",
    |  "completedAt" : "2010-06-29T23:20:00.000Z",
    |  "dependencyTree" : ""
    |}""".stripMargin

  val tenantId  = TenantId(UUID.fromString("d14da123-2b77-42bd-94f2-3df9e875787d"))
  /**
   * The database name is "DB_" followed by the tenant id, the same id that beforeAll drops and
   * sets up.
   */
  val aDB       = db.db("DB_" + tenantId.toString)
  val jobStore  = new ArangoJobStore(db)

  def registerUserContext(userId: UUID = UUID.randomUUID()): Unit = {
    implicit val userContext: UserContext = XAuthHeader.userContextWithRoles(
      Set(Roles.CreateEditJob),
      List(OrganisationContext(UUID.randomUUID(), List(UUID.randomUUID(), UUID.randomUUID()))),
      tenantId,
      UserId(userId),
      List(RoleGroups.ChiefPrivacyOfficer)
    )
    AuthInfo.setLocalAuthInfo(AuthInfo(tenantId))
  }

  def insertJobs(): Unit = {
    // The inserts go straight to the collection and bypass the store, so the tests exercise only
    // the store's counting.
    aDB.collection(coll.JobCollection).insertDocuments(Seq(jobAsJson,jobAsJson1).asJava)
  }
}

class ArangoJobStoreTest
  extends AnyWordSpec
    with Matchers
    with BaseArangoDBTest
    with EitherValues
    with BeforeAndAfterAll {
  import ArangoJobStoreTest._

  "Job store" can {
    "get the count of running jobs" in {
      // right.get throws when the store returns a Left, which fails the test.
      jobStore.getInProgressJobCount().right.get shouldBe 0
    }

    "count of running jobs should increase" in {
      // Tests run in declaration order, so the zero count above is taken before these documents
      // are inserted; reordering the tests changes both expectations. Of the two jobs only the
      // first is in progress: the failed one is not counted.
      insertJobs()
      jobStore.getInProgressJobCount().right.get shouldBe 1
    }
  }

  override def beforeAll(): Unit = {
    registerUserContext()
    // Dropping first removes jobs left by an earlier run, which would break the zero expectation.
    dropDatabase(tenantId)
    val tenant = getDefaultTenant(tenantId)
    Database.setUp(tenant)
  }

  override def afterAll(): Unit = {
    dropDatabase(tenantId)
    db.shutdown()
    // The companion object also mixes in BaseArangoDBTest, so its db is shut down separately.
    ArangoJobStoreTest.db.shutdown()
  }

}
