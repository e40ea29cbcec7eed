/*
 * Checks JWTToken's payload extraction and expiry check through a private instance of it. Two
 * tests pass fixed token strings to extractPayload: one expects a decoded
 * InvitationJWTTokenPayload with the listed claim values, the other expects None. A third test
 * builds a payload directly and asks hasExpired. The helper convert produces the positive-refined
 * Long that the payload constructor takes in its fourth argument.
 */
package pp.util.token

import eu.timepit.refined.api.Refined
import eu.timepit.refined.auto._
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.refineV
import eu.timepit.refined.numeric.Greater
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import shapeless.nat._0

class JWTTokenSpec extends AnyFlatSpec with Matchers {

  /**
   * This empty subclass gives the tests an instance whose nested payload type and extractPayload
   * method can be reached as TestToken members.
   */
  private object TestToken extends JWTToken

  /**
   * refineV returns a Left for zero or negative input, so convert(0) throws
   * IllegalArgumentException while convert(1556529276) returns the refined value.
   */
  def convert(number: Long): Refined[Long, Greater[_0]] = {
    val positiveNumber: Either[String, Refined[Long, Greater[_0]]] = refineV[Greater[_0]](number)
    positiveNumber.toOption.getOrElse(throw new IllegalArgumentException(s"Supplied number $number is not positive!"))
  }

  "Payload" must "be extracted from a JWT token into a case class" in {
    val jsonWebToken: String Refined NonEmpty = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9." +
      "eyJpc3MiOiJwcCIsImF1ZCI6InBwLXJlc3QtYXBpIiwic3ViIjoidXNlckBtYWlsLmV4YW1w" +
      "bGUiLCJleHAiOjE1NTY3MDY3MzIsInRlbmFudF9pZCI6InBwYWRtaW4iLCJ0ZW5hbnRfdXVp" +
      "ZCI6IjI5Mjc3N2EwLTA3MDItNDRmNS1iZjI4LWJlMTgyMTcwNmY4NCIsImVtYWlsX2lkIjoi" +
      "dXNlckBtYWlsLmV4YW1wbGUiLCJ1c2VyX2lkIjoiNjQ0NTZiOWYtYjk2NS00YTYyLWIzNDct" +
      "ZWRjZjJhYjJmOWRkIiwib3JnYW5pc2F0aW9uIjoiZWQzZTBkOTYtYWM5NC00ZDhmLWEyZmYt" +
      "ZDFiM2UzOGU1OGZhIiwicm9sZXMiOlsiQ2hpZWZQcml2YWN5T2ZmaWNlciIsIkFkbWluaXN0" +
      "cmF0b3IiXSwiaXNfbWZhX2VuYWJsZWQiOmZhbHNlLCJpc19tZmFfdmFsaWRhdGVkIjpmYWxz" +
      "ZSwiaXNfbWZhX2NvbmZpZ3VyZWQiOmZhbHNlLCJsYW5ndWFnZV9jb2RlIjoiZW4ifQ." +
      "ZHbkgez8MBmHyKLTwvKJXfkOKvIvsVpUoQ30RpUWMKI"

    // The result type is path-dependent on TestToken, so the payload class is named through that
    // object.
    val optionalPayload: Option[TestToken.InvitationJWTTokenPayload] = TestToken.extractPayload(jsonWebToken)
    optionalPayload shouldBe defined
    val invitationTokenPayload = optionalPayload.get
    // ScalaTest's have(Symbol(...)) looks up each named accessor reflectively, so these names must
    // match the payload fields exactly.
    invitationTokenPayload should have(
      Symbol("sub")("user@mail.example"),
      Symbol("language_code")("en"),
      Symbol("exp")(1556706732),
      Symbol("email_id")("user@mail.example")
    )
  }

  "Failure to extract JWT's payload" must "result in None" in {
    // The test only requires extractPayload to return None for this token; a thrown exception
    // would fail it.
    val invalidJWT: String Refined NonEmpty = "eyJhbGciOiJIUzI1NiIsInR5cCI6IkpXVCJ9." +
      "eyJpc3MiOiJwcCIsImF1ZCI6InBwLXJlc3QtYXBpIiwic3ViIjoibWFoZXNoQGtleXZhbHVlLnN5c3" +
      "RlbXMiLCJleHAiOi0xNTU2NzA2NzMyLCJ0ZW5hbnRfaWQiOiJwcGFkbWluIiwidGVuYW50X3V1aWQ" +
      "iOiIyOTI3NzdhMC0wNzAyLTQ0ZjUtYmYyOC1iZTE4MjE3MDZmODQiLCJlbWFpbF9pZCI6Im1haGVz" +
      "aEBrZXl2YWx1ZS5zeXN0ZW1zIiwidXNlcl9pZCI6IjY0NDU2YjlmLWI5NjUtNGE2Mi1iMzQ3LWVkY" +
      "2YyYWIyZjlkZCIsIm9yZ2FuaXNhdGlvbiI6ImVkM2UwZDk2LWFjOTQtNGQ4Zi1hMmZmLWQxYjNlMz" +
      "hlNThmYSIsInJvbGVzIjpbIkNoaWVmUHJpdmFjeU9mZmljZXIiLCJBZG1pbmlzdHJhdG9yIl0sIml" +
      "zX21mYV9lbmFibGVkIjpmYWxzZSwiaXNfbWZhX3ZhbGlkYXRlZCI6ZmFsc2UsImlzX21mYV9jb25m" +
      "aWd1cmVkIjpmYWxzZSwibGFuZ3VhZ2VfY29kZSI6ImVuIn0." +
      "44dWn3WqW3tBYejkEmNXPTNGQWjhZiEUByMaKowSvGU"

    TestToken.extractPayload(invalidJWT) shouldBe None
  }

  "InvitationTokenPayload" should "indicate whether or not it expired" in {
    // The arguments are positional, so their order must follow the case class constructor.
    val payload = TestToken.InvitationJWTTokenPayload(
      "pp",
      "pp-rest-api",
      "user@mail.example",
      convert(1556529276),
      "ppadmin",
      "292777a0-0702-44f5-bf28-be1821706f84",
      "user@mail.example",
      Some("64456b9f-b965-4a62-b347-edcf2ab2f9dd"),
      Some(List("ed3e0d96-ac94-4d8f-a2ff-d1b3e38e58fa")),
      List("ChiefPrivacyOfficer", "Administrator"),
      false,
      false,
      false,
      "en")
    payload.hasExpired() shouldBe true // the expiry time lies in the past
  }
}
