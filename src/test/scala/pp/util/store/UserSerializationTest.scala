/*
 * Checks the circe JSON codecs for User and UserSubset brought in from UserImplicits. Fixtures in
 * the nested object feed three groups of specs: decoding a valid and a malformed user string,
 * encoding a sample User, and encoding a UserSubset. The encode specs compare compact output as
 * exact strings, so field order and how absent values are written must match the expected text
 * character for character.
 */
package pp.util.store

import java.util.UUID

import cats.syntax.all._
import io.circe.parser._
import io.circe.syntax._
import org.scalatest.EitherValues
import org.scalatest.matchers._
import org.scalatest.wordspec.AnyWordSpec
import pp.util.authorization.Authorization.RoleGroups
import pp.util.domain.Common.{ OrganisationEntityId, UserId }
import pp.util.domain.OrganisationModel.OrganisationSubset
import pp.util.domain.UserModel.{ User, UserSubset }
import pp.util.store.UserImplicits._

class UserSerializationTest extends AnyWordSpec with should.Matchers with EitherValues {

  object UserSerializationTest {

    /**
     * The count is quoted as "0" and three roles are listed, yet the spec expects decoding to
     * succeed, so the User decoder must accept this input.
     */
    val userJsonString: String =
      """{"email": "testuser@mail.example","lastName": "user","firstName": "test","id": "96c4e413-3b6e-45ea-a37e-f6ab2d4c5f91","_deleted":false,"_rev":"","language":"en","roles": ["SuperAdministrator", "PrivacyOfficer","Administrator"],"failedLoginAttempt":"0","status":"Registered","isMFAConfigured":false}"""

    /**
     * The doubled quote after the email value makes this malformed JSON, so decoding fails while
     * parsing, before any field is checked.
     */
    val invalidUserString: String =
      """{"email":"testuser@mail.example"","lastName":"user","firstName":"test","id":"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2","roles":["SuperAdministrator","Administrator"]}"""

    /**
     * Fields never set on the sample, such as partner or reInvitationAttempt, still appear here as
     * null, 0 or false, so the encoder writes every field, with None as null, in its own fixed
     * order.
     */
    val decodedUserJsonString: String =
      """{"_deleted":false,"email":"testuser@mail.example","partner":null,"failedLoginAttempt":0,"lastName":"user","language":"en","roles":["SuperAdministrator","Administrator"],"organisations":[{"_deleted":false,"country":null,"id":"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd4","_rev":null,"name":null,"isInternal":false}],"reInvitationAttempt":0,"ssoUserPasswordStatus":null,"_rev":null,"mobile":"5550100199","additionalEmail":"testuser1@mail.example","workPhone":"12345","bypassSSO":false,"loginWithPasswordCount":0,"isMFAConfigured":false,"firstName":"test","id":"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2","externalUserId":null,"status":"Registered","passwordUpdatedDate":null,"password":"password"}"""

    /**
     * Fields not given here take User's defaults, and those defaults must produce the values
     * expected in decodedUserJsonString.
     */
    val sampleUserJsonObject: User = User(
      id = UserId(`val` = UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2")),
      firstName = "test".some,
      lastName = "user".some,
      password = "password".some,
      email = "testuser@mail.example",
      additionalEmail = "testuser1@mail.example".some,
      workPhone = "12345".some,
      mobile = "5550100199".some,
      roles = List.apply(RoleGroups.SuperAdministrator, RoleGroups.Administrator),
      organisations = List.apply(
        OrganisationSubset(id = OrganisationEntityId(`val` = UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd4")),
                           isInternal = false.some)
      )
    )

    val userSubset: UserSubset = UserSubset(id = UserId(`val` = UUID.fromString("4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2")),
                                            firstName = "test".some,
                                            lastName = "user".some
    )

    /**
     * _deleted and _rev are never set on userSubset, yet the expected output includes them.
     */
    val userSubsetString: String =
      """{"_deleted":false,"lastName":"user","_rev":null,"firstName":"test","id":"4a4d5507-4f8d-4370-8fa0-ec9e1ecb0fd2"}"""
  }

  import UserSerializationTest._

  "Parsing an user from Json" should {
    "succeed from valid Json with user as JsonString" in {
      val user: Either[io.circe.Error, User] = decode[User](userJsonString)
      user.isRight should be(true)
      // Only firstName is compared; both the input and the sample hold "test".
      user.right.value.firstName should be(sampleUserJsonObject.firstName)
    }

    "fail with invalid json" in {
      val am: Either[io.circe.Error, User] = decode[User](invalidUserString)
      am.isRight shouldBe false
    }
  }

  "Converting an user to Json" should {
    "result in a valid Json structure when message is a Json Object" in {
      val user: String = sampleUserJsonObject.asJson.noSpaces
      println(user)
      // Exact string equality, so reordering or dropping any field in the encoder fails this spec.
      user should be(decodedUserJsonString)
    }
  }

  "Converting an user subset to Json" should {
    "result in a valid Json structure when message is a Json Object" in {
      val user: String = userSubset.asJson.noSpaces
      println(userSubset.asJson)
      user should be(userSubsetString)
    }
  }
}
