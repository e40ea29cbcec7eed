/*
 * Exercises the transaction-plan builder returned by ArangoSupport.plan against a real ArangoDB
 * server. The first groups only build and validate plans, checking the Either outcome, the step
 * count and fragments of the generated JavaScript. The later groups run plans against the tenant
 * database and check what comes back. beforeAll drops and recreates the database for a random
 * tenant and seeds two notification documents, and afterAll drops it again. All tests share that
 * one database and run in declaration order, so documents written by earlier tests stay visible to
 * later ones.
 */
package pp.util.store

import cats.syntax.option._
import com.arangodb.velocypack.module.jdk8.VPackJdk8Module
import com.arangodb.velocypack.module.joda.VPackJodaModule
import com.arangodb.velocypack.module.scala.VPackScalaModule
import com.arangodb.ArangoDB
import io.circe.generic.auto._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import org.scalatest.{BeforeAndAfterAll, EitherValues}
import pp.util._
import pp.util.domain.Common.{EntityId, Identifiable, TenantId}
import pp.util.domain.MetaModel
import pp.util.domain.exception.PrivacyPerfectException._
import pp.util.provision.environment.Database
import pp.util.store.ArangoSupportTest._

import java.util.UUID

/**
 * Fixtures for the test class: sample entities, collection and edge names, AQL queries and the
 * seeding routine that beforeAll calls.
 */
object ArangoSupportTest {

  /**
   * Minimal entity stored by the create and update steps; its id supplies the document key, as the
   * update fragment with _key "1" for sample1 shows.
   */
  case class Sample(override val id: TestId, input: String) extends Identifiable[TestId]
  /**
   * Entity id with an optional revision. _rev stays None for creates; when set it sits next to
   * _key in the update selector, e.g. TestId("1", Some("_weXc--_")) gives
   * {"_key":"1","_rev":"_weXc--_"}.
   */
  case class TestId(override val id: String, _rev: Option[String] = None) extends EntityId[String]

  /**
   * A random tenant for each run, so the database name built from it below differs between runs.
   */
  val testTenantId: TenantId = TenantId(UUID.randomUUID())
  /**
   * Collection names also appear as db.<name> accessors in the generated JavaScript, e.g. User
   * gives db.User.save(...).
   */
  val SampleCollection: String = "User"
  val AnotherCollection: String = "Organisation"
  /**
   * Edge collection name; the link step uses it both as db.USER_BELONGS_TO_ORG and as the label
   * stored on each edge.
   */
  val Relation: String = "USER_BELONGS_TO_ORG"
  val sample1: Sample = Sample(TestId("1"), "123456")
  val sample2: Sample = Sample(TestId("2"), "7869696")
  /**
   * sample3 to sample5 have keys distinct from each other and from sample1 and sample2, so each
   * successful run that inserts into User below uses a key no other test here inserts.
   */
  val sample3: Sample = Sample(TestId("3"), "2222222")
  val sample4: Sample = Sample(TestId("4"), "2222222")
  val sample5: Sample = Sample(TestId("5"), "2222222")

  /**
   * Name under which the run tests and setupTestData open the tenant database.
   */
  val dbName: String = MetaModel.DBPrefix + testTenantId.toString
  /**
   * Plain AQL query used to check that an execute step embeds its text verbatim inside
   * db._query('...').
   */
  val executeQuery: String = "FOR o in Organisation return o"
  /**
   * AQL gate that returns true only when no vertex reaches Organisation/2 over one inbound
   * USER_BELONGS_TO_ORG edge; it turns false once a test links User/1 to Organisation/2.
   */
  val usageQuery: String = "return length(FOR user IN 1..1 INBOUND 'Organisation/2' USER_BELONGS_TO_ORG return user) == 0"

  import io.circe.generic.semiauto.deriveDecoder
  /**
   * Explicit circe decoder for the rows of notificationQuery; the List decoder needed when the
   * callback expects List[TestNotification] is built from it.
   */
  implicit val notificationDecoder = deriveDecoder[TestNotification]
  /**
   * Projects each stored notification to its id plus a constant relations array, so each row fits
   * TestNotification; with the two documents from setupTestData the result has two rows.
   */
  val notificationQuery: String = "FOR n IN " + MetaModel.Collections.NotificationCollection + " " +
    "LET relations = [\"r1\",\"r2\"] " +
    "RETURN {\"id\":n.id,\"relations\":relations} "
  case class TestNotification(id: String, relations: List[String])

  /**
   * Seeds the notification collection with two documents through a separate driver connection,
   * which it shuts down at the end; it must run after Database.setUp so the database and
   * collection are in place.
   */
  def setupTestData(): Unit = {
    // Client registered with the Scala, JDK 8 and Joda VelocyPack modules so the driver can
    // serialize those types; this routine itself only inserts raw JSON strings.
    val db = new ArangoDB.Builder()
      .host(PPConfig.databaseHost, PPConfig.databasePort)
      .user(PPConfig.userName)
      .password(PPConfig.password)
      .maxConnections(8)
      .registerModules(
        new VPackScalaModule(),
        new VPackJdk8Module(),
        new VPackJodaModule()
      )
      .build()

    val dataBase = db.db(dbName)

    // Fixed keys; each document uses the same value for _key and id, so notificationQuery returns
    // these ids.
    val notificationId = "eed58d54-7611-11e9-8f9e-2a86e4085a59"
    val notificationId2 = "03e3e97a-7612-11e9-8f9e-2a86e4085a59"
    val notification1AsJson =
      s"""
         |{
         |  "_key": "$notificationId",
         |  "id": "$notificationId",
         |  "name": "test1."
         |}
    """.stripMargin
    val notification2AsJson =
      s"""
         |{
         |  "_key": "$notificationId2",
         |  "id": "$notificationId2",
         |  "name": "test2."
         |}
    """.stripMargin

    // Each run inserts into a database freshly created for a random tenant, so these fixed keys do
    // not collide with earlier runs.
    dataBase.collection(MetaModel.Collections.NotificationCollection).insertDocument(notification1AsJson)
    dataBase.collection(MetaModel.Collections.NotificationCollection).insertDocument(notification2AsJson)
    db.shutdown()
  }
  }

/**
 * BaseArangoDBTest supplies the shared db client and the dropDatabase and getDefaultTenant helpers
 * used below.
 */
class ArangoSupportTest extends AnyWordSpec
  with Matchers
  with BaseArangoDBTest
  with EitherValues
  with BeforeAndAfterAll {

  /**
   * Drops any leftover database for the tenant first, then provisions it and seeds notifications.
   */
  override def beforeAll: Unit = {
    dropDatabase(testTenantId)

     // getDefaultTenant builds the tenant record that Database.setUp provisions.
     val testTenant = getDefaultTenant(testTenantId)
    // setup database
    Database.setUp(testTenant)

    // Must come after Database.setUp, because it writes into the notification collection of the
    // database just set up.
    setupTestData()
  }

  /**
   * Removes the tenant database and closes the shared client; nothing may use db after this.
   */
  override def afterAll: Unit = {
    super.dropDatabase(testTenantId)
    db.shutdown()
  }

  "a transaction plan" can {
    "use steps to create a transaction plan" should {

      "create a transaction from a single create step" in  {
        // Each builder call appends one step, and validate returns an Either whose Right holds the
        // checked transaction with its plan.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
      }

      "create a transaction from multiple create steps" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .create(sample2, SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }

      "create a transaction from a single referenced create step" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "s1")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
      }

      "create a transaction from multiple referenced create step" in  {
        // The same entity may be created twice under different references; only the reference
        // names must be unique, as the next test shows.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "s1")
          .create(sample1, SampleCollection, "s2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }

      "give an error when using a duplicate create reference" in  {
        // Both creates use the reference s1, so validation returns Left.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "s1")
          .create(sample2, SampleCollection, "s1")
          .validate
        transaction.isRight shouldBe false
      }

      "create a transaction from a single link step using implicit to and from" in  {
        // Without explicit endpoints, link uses the two preceding creates; the edge goes from the
        // later vertex (v_1) to the earlier one (v_0), as the JavaScript test below checks.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .create(sample2, SampleCollection)
          .link(Relation)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 3
      }

      "create a transaction from a single link step using implicit to and from when not enough implicits available" in  {
        // Only one created vertex exists, so the implicit link lacks a second endpoint and
        // validation fails.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample2, SampleCollection)
          .link(Relation)
          .validate
        transaction.isRight shouldBe false
      }

      "create a transaction from a single link step using explicit to and from" in  {
        // Unnamed creates receive generated names v_0, v_1 in order, and link can name them
        // explicitly.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .create(sample2, SampleCollection)
          .link(Relation, "v_0", "v_1")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 3
      }

      "create a transaction from a single link step using explicit to and from with own variables" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "s_1")
          .create(sample2, SampleCollection, "s_2")
          .link(Relation, "s_1", "s_2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 3
      }

      "create a transaction from a single link step using explicit to and from with unknown variables" in  {
        // The link names s_1 and s_2 while the creates were named p_1 and p_2, so validation
        // rejects the unknown names.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "p_1")
          .create(sample2, SampleCollection, "p_2")
          .link(Relation, "s_1", "s_2")
          .validate
        transaction.isRight shouldBe false
      }
    }

    "use steps to create an update transaction plan" should {

      "create a transaction from a single referenced update step" in  {
        // Update steps count like create steps, one step per call.
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1, SampleCollection, "s1")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
      }

      "create a transaction from multiple referenced update step" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1, SampleCollection, "s1")
          .update(sample1, SampleCollection, "s2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }

      "create a transaction from a single link step using explicit to and from with own variables" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1, SampleCollection, "s_1")
          .update(sample2, SampleCollection, "s_2")
          .link(Relation, "s_1", "s_2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 3
      }

      "create a transaction from a single link step using explicit to and from with unknown variables" in  {
        // Same unknown-name rule as for creates: references must match earlier update names.
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1, SampleCollection, "p_1")
          .update(sample2, SampleCollection, "p_2")
          .link(Relation, "s_1", "s_2")
          .validate
        transaction.isRight shouldBe false
      }
    }

    "use steps to create a linkRaw transaction plan" should {

      "create a transaction from a single referenced link step" in  {
        // linkRaw takes raw endpoint strings and validates without any earlier create, unlike link
        // with unknown names.
        val transaction = ArangoSupport.plan(testTenantId)
          .linkRaw(Relation, "s1", "s2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
      }

      "create a transaction from multiple referenced link step" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .linkRaw(Relation, "s1", "s2")
          .linkRaw(Relation, "s3", "s4")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }
    }

    "use steps to create a delete transaction plan" should {

      "create a transaction from a single referenced delete step" in  {
        // remove takes a key and a collection and, like linkRaw, validates without earlier steps.
        val transaction = ArangoSupport.plan(testTenantId)
          .remove("s1", SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
      }

      "create a transaction from multiple referenced delete step" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .remove("s1", SampleCollection)
          .remove("s2", SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }
    }

    "use steps to create a replace transaction plan" should {

      "create a transaction from a single referenced replace step" in  {
        // One replace call yields two steps, so the next test's two calls give four.
        val transaction = ArangoSupport.plan(testTenantId)
          .replace("k1", SampleCollection,"fId", "tId", "k2")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }

      "create a transaction from multiple referenced replace step" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .replace("k1", SampleCollection,"fId", "tId", "k2")
          .replace("k3", SampleCollection, "fId2", "tId2","k4")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 4
      }
    }

    "use steps to create an execute transaction plan" should {

      "create a transaction from a single referenced execute step" in  {
        // The query text is embedded in a db._query call inside the generated function.
        val transaction = ArangoSupport.plan(testTenantId)
          .execute(executeQuery, SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 1
        val t = transaction.right.value
        t.toJavascript.contains("db._query('FOR o in Organisation return o')") shouldBe true
      }

      "create a transaction from multiple referenced execute step" in  {
        // Validation does not check the query text, so the placeholder strings s1 and s2 still
        // give a valid plan.
        val transaction = ArangoSupport.plan(testTenantId)
          .execute("s1", SampleCollection)
          .execute("s2", SampleCollection)
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.transactionPlan.steps.size shouldBe 2
      }
    }

    "convert the steps to javascript fragments" should {

      "the create step should create correct params and statement" in  {
        // A create assigns the saved document to its variable, reading the entity JSON from params
        // under the same name and shared options from params['options'].
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "p_1")
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        t.toJavascript.contains("p_1 = db.User.save(JSON.parse(params['p_1']), JSON.parse(params['options']))") shouldBe true
      }

      "the create step should create correct params and statement when no variable name is specified" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        t.toJavascript.contains("v_0 = db.User.save(JSON.parse(params['v_0']), JSON.parse(params['options']))") shouldBe true
      }

      "the update step should update correct params and statement" in  {
        // The update selector is written inline from the id and revision, while the new content is
        // read from params under the reference name p_1.
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1.copy(id=TestId("1", Some("_weXc--_"))), SampleCollection, "p_1")
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        t.toJavascript.contains("db.User.update(JSON.parse('{\"_key\":\"1\",\"_rev\":\"_weXc--_\"}'), JSON.parse(params['p_1']), JSON.parse(params['options']))") shouldBe true
      }

      "the link step should create correct statement without explicit variables" in  {
        // The edge key joins both endpoint keys with an underscore, and the edge stores the
        // relation name as its label.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection)
          .create(sample2, SampleCollection)
          .link(Relation)
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        val asJavascript = t.toJavascript
        asJavascript.contains("db.USER_BELONGS_TO_ORG.save(v_1._id, v_0._id, {_key: (v_1._key + '_' + v_0._key), label: 'USER_BELONGS_TO_ORG'})") shouldBe true
      }

      "the link step should create correct statement with explicit variables" in  {
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "p_1")
          .create(sample2, SampleCollection, "p_2")
          .link(Relation, "p_1", "p_2")
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        t.toJavascript.contains("db.USER_BELONGS_TO_ORG.save(p_1._id, p_2._id, {_key: (p_1._key + '_' + p_2._key), label: 'USER_BELONGS_TO_ORG'})") shouldBe true
      }
    }

    "convert the standard steps" should {

      "provide a set of standard instructions" in  {
        // The generated JavaScript is a function of params that declares every named variable up
        // front and takes db from the internal module before any step.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, SampleCollection, "p_1")
          .create(sample2, SampleCollection, "p_2")
          .link(Relation, "p_1", "p_2")
          .validate
        transaction.isRight shouldBe true
        val t = transaction.right.value
        t.toJavascript.contains(
          """function (params) {
             |var p_1,p_2
             |var db = require('internal').db;
          """.stripMargin.trim) shouldBe true
      }
    }
  }

  "a transaction" can {
    "run a transaction" should {

      "run successfully with a provided validated transactionPlan" in  {
        // Runs against the shared tenant database and inserts sample1 and sample2 into User.
        val dbToUse = db.db(dbName)
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, "User")
          .create(sample2, "User")
          .validate
        transaction.isRight shouldBe true
        transaction.right.value.run(dbToUse).isRight shouldBe true
      }
    }
  }

  "a update transaction" can {
    "run a transaction" should {

      "return object not found exception if document is not found" in  {
        val dbToUse = db.db(dbName)
        // The key and revision match no stored document, so running yields Left with
        // ObjectNotFoundException.
        val transaction = ArangoSupport.plan(testTenantId)
          .update(sample1.copy(id=TestId("invalid", "invalid".some)), "User", "user")
          .validate
        transaction.right.value.run(dbToUse).left.value.isInstanceOf[ObjectNotFoundException] shouldBe true
      }
    }
  }

  "validate entity usage and run the transaction" can {
    "validate if the entity is being used elsewhere" should {
      "Execute the transaction if the entity is not used" in  {
        val dbToUse = db.db(dbName)
        // usageQuery acts as a gate; nothing links to Organisation/2 yet, so the plan runs and the
        // callback's Result becomes the Right value. The revision decoder is passed explicitly for
        // the value named by result("s").
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample3, "User", "s")
          .result("s")
          .checkPreConditionAndRun((c: String) => Result("User has been successfully created"), usageQuery, dbToUse)(RevisionDecoder.revisionDecoder)

        transaction.isRight shouldBe true
        transaction.right.value shouldBe "User has been successfully created"
      }

      "Return UpdateNotAllowedException if the entity is being used" in  {
        val dbToUse = db.db(dbName)
        // Creates vertex Organisation/2 from sample2 and an edge from User/1 to it, which makes
        // usageQuery return false from here on.
        ArangoSupport.plan(testTenantId)
          .create(sample2, "Organisation")
          .linkRaw("USER_BELONGS_TO_ORG", "User/1", "Organisation/2")
          .validateAndRun((e: Sample) => Result(""), dbToUse)

        // The gate now fails, so the plan is not executed and the result is Left.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample1, "User")
          .checkPreConditionAndRun((c: String) => Result(""), usageQuery, dbToUse)

        transaction.isLeft shouldBe true
        // The match has a single case, so a Left of any other type throws MatchError and fails the
        // test.
        transaction.left.value match {
          case e: PreConditionException => e.getMessage shouldBe "Entity you are trying to delete is in use."
        }
      }
    }
  }

  "a transaction" can {

    "run validateAndRun transaction" should {
      "with a provided transactionPlan and return the revision with given explicit decoder" in  {
        val dbToUse = db.db(dbName)
        // result("user") selects the create's variable; decoded by the revision decoder, the
        // callback receives a non-empty revision string and returns sample4 carrying it.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample4, "User", "user")
          .result("user")
          .validateAndRun((revision:String) => {
            revision.isEmpty shouldBe false
            Result(sample4.copy(id=sample4.id.copy(_rev=Some(revision))))
          }, dbToUse)(RevisionDecoder.revisionDecoder)

        transaction.isRight shouldBe true
      }

      "execute query and return the data based on decoder" in {
        val dbToUse = db.db(dbName)
        // executeWithResult binds the query rows to res for the listed collection; the callback
        // checks that both seeded notifications arrive and returns their count.
        val transaction = ArangoSupport.plan(testTenantId)
          .executeWithResult(notificationQuery, MetaModel.Collections.NotificationCollection :: Nil, "res")
          .result("res")
          .validateAndRun((notifications: List[TestNotification]) => {
            notifications.size shouldBe 2
            Result(notifications.size.toLong)
          }, dbToUse)

        transaction.isRight shouldBe true
      }

      "with a provided transactionPlan and nothing to return" in  {
        val dbToUse = db.db(dbName)
        // With no result and no callback, the run only reports success or failure as an Either.
        val transaction = ArangoSupport.plan(testTenantId)
          .create(sample5, "User", "user")
          .validateAndRun(dbToUse)
        transaction.isRight shouldBe true
      }
    }
  }
}
