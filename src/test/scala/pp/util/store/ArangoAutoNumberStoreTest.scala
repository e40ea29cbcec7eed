/*
 * Exercises ArangoAutoNumberStore.getNext against a freshly reset tenant database, checking that
 * each entity type keeps its own counter and prefix. The companion object holds the expected
 * values, the shared store and an auth helper that beforeAll uses. Tests in each block rely on
 * running in declaration order, since the second call expects count 2 only after the first
 * produced 1.
 */
package pp.util.store

import eu.timepit.refined.api.Refined
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.{BeforeAndAfterAll, EitherValues}
import pp.util.domain.AutoNumberModel.{AutoNumber, AutoNumberId, EntityType}
import pp.util.domain.Common.{TenantId, UserId}
import pp.util.provision.environment
import pp.util.authorization.{Authorization, OrganisationContext}
import pp.util.rest.XAuthHeader
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo

import java.util.UUID

object ArangoAutoNumberStoreTest extends BaseArangoDBTest {
  val tenantId = TenantId(UUID.fromString("d14da123-2b77-42bd-94f2-3df9e875787d"))

  val dsAutoNumber1 =
    AutoNumber(
      id     = AutoNumberId(EntityType.dataSubject),
      prefix = Refined.unsafeApply("REQ"),
      count  = Refined.unsafeApply(1L)
    )

  val dsAutoNumber2 =
    AutoNumber(
      id     = AutoNumberId(EntityType.dataSubject),
      prefix = Refined.unsafeApply("REQ"),
      count  = Refined.unsafeApply(2L)
    )

  val dsrAutoNumber1 =
    AutoNumber(
      id     = AutoNumberId(EntityType.dataSubjectRequest),
      prefix = Refined.unsafeApply("DSR"),
      count  = Refined.unsafeApply(1L)
    )

  val dsrAutoNumber2 =
    AutoNumber(
      id     = AutoNumberId(EntityType.dataSubjectRequest),
      prefix = Refined.unsafeApply("DSR"),
      count  = Refined.unsafeApply(2L)
    )

  /**
   * Every test shares this store, so each getNext call advances counters the following tests
   * depend on.
   */
  val autoNumberStore = new ArangoAutoNumberStore(db)

  /**
   * Sets auth info for tenantId, with a random user id unless one is passed.
   */
  def registerUserContext(userId: UUID = UUID.randomUUID()): Unit = {
    val userContext = XAuthHeader
      .userContextWithRoles(
        Set(Authorization.Roles.CreateEditJob),
        List(OrganisationContext(UUID.randomUUID(), List(UUID.randomUUID(), UUID.randomUUID()))),
        tenantId,
        UserId(userId),
        List(Authorization.RoleGroups.ChiefPrivacyOfficer)
      )
    AuthInfo.setLocalAuthInfo(AuthInfo(tenantId, userContext))
  }
}

class ArangoAutoNumberStoreTest
    extends AnyWordSpec
    with Matchers
    with BaseArangoDBTest
    with EitherValues
    with BeforeAndAfterAll {

  import ArangoAutoNumberStoreTest._

  /**
   * Auth info is set first, then the tenant database is dropped so counters restart, then
   * re-created from default tenant settings.
   */
  override protected def beforeAll(): Unit = {
    registerUserContext()
    super.dropDatabase(tenantId)
    val tenant = getDefaultTenant(tenantId)
    environment.Database.setUp(tenant)
  }

  /**
   * Shuts down both the db mixed in from BaseArangoDBTest and the companion object's db.
   */
  override protected def afterAll(): Unit = {
    super.dropDatabase(tenantId)
    db.shutdown()
    ArangoAutoNumberStoreTest.db.shutdown()
  }

  "AutoNumber store for data subject" can {
    "get the next autonumber for data subject" in {
      val getDsAutoNumber = autoNumberStore.getNext(EntityType.dataSubject)
      getDsAutoNumber.isRight shouldBe true
      // maybeParentId is cleared before comparing, so only entity type, prefix and count are
      // checked; a Left becomes (), which never equals the expected AutoNumber.
      getDsAutoNumber.map(result => AutoNumber(result.id.copy(maybeParentId = None), result.prefix, result.count)).getOrElse(()) shouldBe dsAutoNumber1
    }

    "get the current autonumber for data subject" in {
      val getDsAutoNumber = autoNumberStore.getNext(EntityType.dataSubject)
      getDsAutoNumber.isRight shouldBe true
      // After the first test returned 1, the same counter should have advanced to 2 with prefix
      // REQ.
      getDsAutoNumber.map(result => AutoNumber(result.id.copy(maybeParentId = None), result.prefix, result.count)).getOrElse(()) shouldBe dsAutoNumber2
    }
  }

  "AutoNumber store for data subject request" can {
    "get the next autonumber for data subject request" in {
      // Counts separately from data subject: it starts at 1 with prefix DSR although REQ is
      // already at 2.
      val getDsAutoNumber = autoNumberStore.getNext(EntityType.dataSubjectRequest)
      getDsAutoNumber.isRight shouldBe true
      getDsAutoNumber.map(result => AutoNumber(result.id.copy(maybeParentId = None), result.prefix, result.count)).getOrElse(()) shouldBe dsrAutoNumber1
    }

    "get the current autonumber for data subject request" in {
      val getDsAutoNumber = autoNumberStore.getNext(EntityType.dataSubjectRequest)
      getDsAutoNumber.isRight shouldBe true
      getDsAutoNumber.map(result => AutoNumber(result.id.copy(maybeParentId = None), result.prefix, result.count)).getOrElse(()) shouldBe dsrAutoNumber2
    }
  }
}
