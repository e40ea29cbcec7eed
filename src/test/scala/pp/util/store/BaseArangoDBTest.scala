/*
 * Gives tests one shared ArangoDB client, built from the "arango" config settings, plus helpers
 * that reset and seed per-tenant databases. Each tenant's database is named DBPrefix followed by
 * the tenant id. dropDatabase builds that name from tenantId.toString, while insertUser builds it
 * from tenantId.id. A test can drop a tenant database, seed users with insertUser or
 * insertSampleUser, and build a matching Tenant value with getDefaultTenant.
 */
package pp.util.store

import cats.syntax.option._
import com.arangodb.velocypack.module.jdk8.VPackJdk8Module
import com.arangodb.velocypack.module.joda.VPackJodaModule
import com.arangodb.velocypack.module.scala.VPackScalaModule
import com.arangodb.{ArangoDB, ArangoDBException}
import com.typesafe.config.ConfigFactory
import io.circe.Json
import org.slf4j.{Logger, LoggerFactory}
import pp.util.domain.Common.{ISO3166CountryCode, TenantId, UserId}
import pp.util.domain.MetaModel.{Collections, DBPrefix}
import pp.util.domain.TenantModel._
import pp.util.store.UserImplicits._
import pp.util.domain.UserModel.User

import scala.util.{Failure, Success, Try}

/**
  * This base class facilitates testing with a ArangoDB database backend.
  */
trait BaseArangoDBTest {

  val log: Logger = LoggerFactory.getLogger(classOf[BaseArangoDBTest])

  val config = ConfigFactory.load()

  /**
   * Each key must be present in the loaded config, or initialising the trait throws before any
   * test body runs.
   */
  val databaseHost = config.getString("arango.database-host")
  val databasePort = config.getInt("arango.database-port")
  val userName = config.getString("arango.database-user")
  val password = config.getString("arango.database-password")

  /**
   * The client is built eagerly, once per instance, with up to 8 connections. The Scala, JDK 8 and
   * Joda modules let VelocyPack serialise those types.
   */
  val db = new ArangoDB.Builder()
    .host(databaseHost, databasePort)
    .user(userName)
    .password(password)
    .maxConnections(8)
    .registerModules(
      new VPackScalaModule(),
      new VPackJdk8Module(),
      new VPackJodaModule())
    .build()

  /**
   * Returns Right when the database was dropped or was already absent, and Left with the exception
   * for any other failure.
   */
  def dropDatabase(tenantId: TenantId): Either[Throwable, Unit] = {
    Try {
      val dbName = s"$DBPrefix${tenantId.toString}"
      db.db(dbName).drop()
    } match {
      // Error number 1228 is treated as the database not existing, as the debug message states.
      // Other ArangoDBException codes fall through to the warning case.
      case Failure(err: ArangoDBException) if err.getErrorNum == 1228 =>
        // database doesn't exists
        log.debug("Database doesn't exists. No need to drop.")
        Right(())
      case Failure(otherExceptions) =>
        log.warn("Unexpected exception occured", otherExceptions)
        Left(otherExceptions)
      case Success(_) => Right(())
    }
  }

  /**
    * Inserts the user, keyed by its id, into the users collection of the tenant's database.
    * */
  def insertUser(user: User, tenantId: TenantId): Unit = {
    // Prepends a _key field holding the user id to the encoded user, so the stored document's key
    // equals the user id.
    val enriched = Json.fromJsonObject(
      ("_key", Json.fromString(user.id.toString)) +:
      userEncoder.encodeObject(user))

    // Nothing here creates the database or the users collection, so both must already exist before
    // this insert.
    db.db(s"$DBPrefix${tenantId.id}")
      .collection(Collections.UsersCollection)
      .insertDocument(
        enriched.noSpaces)
  }

  /**
   * Builds a User from the given ids, fills every omitted field with a fixed default, and stores
   * it through insertUser.
   */
  def insertSampleUser(
    userId: UserId,
    tenantId: TenantId,
    firstName: String = "first",
    lastName: String = "last",
    pwd: String = "pwd",
    email: String = "something@something.nl"): Unit = {
    insertUser(
      User(
        id = userId,
        firstName = firstName.some,
        lastName = lastName.some,
        lastLogin = pwd.some,
        email = email),
      tenantId
    )
  }

  /**
   * Builds a Created tenant in NL on an Enterprise billing plan with 10 users, one domain, and the
   * processings and sso features.
   */
  def getDefaultTenant(tenantId: TenantId) =
    Tenant(
      id = tenantId,
      name = "test_tenant",
      contactPersonName = "test_tenant",
      email = List("testuser@tenant.example"),
      gdprContactPersonPhoneNumber = None,
      gdprContactPersonEmail = None,
      country = ISO3166CountryCode("NL"),
      status = TenantStatus.Created,
      processorSelectionProcess = None,
      plan = BillingPlan(
        id = BillingPlanId(BillingPlanPackage.Enterprise),
        users = 10,
        processingActivities = 999999,
        dataSubjectsStored = 999999,
        apiCalls = 999999,
        domains = 1,
        features = Set(
          FeatureType.processings,
          FeatureType.sso)
      )
    )
}
