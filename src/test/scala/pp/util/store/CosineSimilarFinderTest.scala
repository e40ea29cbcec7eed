/*
 * Tests the database-side cosine similarity function COS::SIMILARITY by running AQL queries
 * against a per-tenant ArangoDB database and comparing each returned score, read back as a string,
 * with an exact expected value. The companion object picks a random tenant, opens the database
 * named after it and offers a helper that registers a user context for that tenant as local auth
 * info. beforeAll registers that context, drops any leftover database and sets the tenant up;
 * afterAll drops the database again and shuts down both connection handles. The third query
 * argument is a regex split pattern: '(?!^)' matches between every character, so strings are
 * compared as letter counts, while '\W+' splits on runs of non-word characters, so strings are
 * compared as words.
 */
package pp.util.store

import org.scalatest.BeforeAndAfterAll
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpecLike
import pp.util.authorization.Authorization.Roles.CreateEditJob
import pp.util.authorization.Authorization.RoleGroups.ChiefPrivacyOfficer
import pp.util.authorization.{OrganisationContext, UserContext}
import pp.util.domain.Common.{TenantId, UserId}
import pp.util.provision.environment.Database
import pp.util.rest.XAuthHeader.userContextWithRoles
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo.setLocalAuthInfo
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo
import java.util.UUID
import java.util.UUID.randomUUID

object CosineSimilarFinderTest extends BaseArangoDBTest {

  val tenantId: TenantId = TenantId(randomUUID())
 
  /**
   * Every test query runs against this handle, whose name is "DB_" followed by the random tenant
   * id.
   */
  val aDB = db.db("DB_" + tenantId.toString)

  def registerUserContext(userId: UUID = randomUUID()): Unit = {
    implicit val userContext: UserContext = userContextWithRoles(
      roles = Set(CreateEditJob),
      organisationContexts = List(OrganisationContext(randomUUID(), List(randomUUID(), randomUUID()))),
      tenantId = tenantId,
      userId = UserId(userId),
      userGroups = List(ChiefPrivacyOfficer)
    )
    setLocalAuthInfo(AuthInfo(tenantId, userContext))
  }
}

class CosineSimilarFinderTest extends AnyWordSpecLike with BaseArangoDBTest with BeforeAndAfterAll with Matchers {

  import CosineSimilarFinderTest._

  "Cosine Similar function" can {

    "Similar function with split on letters with high priority" in {
      // Counting characters case-sensitively fits these values: 'email' and 'E-mail' share m, a,
      // i, l, so 4 / sqrt(5 × 6) ≈ 0.7303; 'Emial' gives 4 / sqrt(5 × 5) = 0.8; 'emial' has
      // exactly the letters of 'email', giving 1.
      aDB.query(""" RETURN COS::SIMILARITY('email','E-mail','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.7302967433402214"
      aDB.query(""" RETURN COS::SIMILARITY('email','Emial','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.8"
      aDB.query(""" RETURN COS::SIMILARITY('email','emial','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "1"
      aDB.query(""" RETURN COS::SIMILARITY('processing category','category process','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.9510344374630684"
    }
    "Similar function with split on letters with low match " in {
      // With '\W+' the hyphen splits 'E-mail' into 'E' and 'mail', and neither equals 'email', so
      // the score is 0.
      aDB.query(""" RETURN COS::SIMILARITY('email','E-mail','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "0"
      aDB.query(""" RETURN COS::SIMILARITY('email','Emial','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "0"
      // 'email' and 'phone' share only 'e', giving 1 / sqrt(5 × 5) = 0.2.
      aDB.query(""" RETURN COS::SIMILARITY('email','phone','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.2"
      aDB.query(""" RETURN COS::SIMILARITY('email','phone','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.2"
      aDB.query(""" RETURN COS::SIMILARITY('similar words ','sell','(?!^)')""", classOf[String]).asListRemaining.get(0) shouldBe "0.3481553119113957"
    }
    "Similar function with split on sentence" in {
      aDB.query(""" RETURN COS::SIMILARITY('email','email','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "1"
      aDB.query(""" RETURN COS::SIMILARITY('email. one. two',' two email one','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "0"
      aDB.query(""" RETURN COS::SIMILARITY('email one two three','email one two three','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "1"
      aDB.query(""" RETURN COS::SIMILARITY('email','E-mail','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "0"
      aDB.query(""" RETURN COS::SIMILARITY('email one. two.',' two.  five seven','\W+')""", classOf[String]).asListRemaining.get(0) shouldBe "0"
    }
  }

 
  override def beforeAll(): Unit = {
    CosineSimilarFinderTest.registerUserContext()
    // Dropping first clears any database left by an earlier run before the tenant is set up again.
    super.dropDatabase(tenantId)
    val tenant = getDefaultTenant(tenantId)
    Database.setUp(tenant)
  }

  override def afterAll(): Unit = {
    super.dropDatabase(tenantId)
    // The class and its companion object both extend BaseArangoDBTest and each hold their own db,
    // so both are shut down.
    db.shutdown()
    CosineSimilarFinderTest.db.shutdown()
  }

}
