/*
 * Tests a validation predicate type: a function returning Validated runs as an Either, and lifted
 * boolean checks combine with and or or, failures being compared as Invalid values.
 */
package pp.util.function

import cats.data.Validated._
import cats.instances.list._
import cats.instances.string._
import cats.syntax.validated._
import org.scalatest.EitherValues
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers

class PredicateSpec extends AnyFlatSpec with Matchers with EitherValues {
  "Evaluation of a predicate with correct value" should " result in Right" in {
    val ageCheck = Predicate { (age: Int) =>
      if (age < 0) Invalid("Age cannot be a negative number")
      else Valid(age)
    }

    // run gives a function to Either, so the valid age 10 comes back as Right(10).
    ageCheck.run.apply(10).right.value shouldBe 10
  }

  "Predicate ADTs" should "be combined using a product type i.e. logical ANDs" in {
    val notBlank = Predicate.lift(
      error = "Blank text",
      fn = (text : String) => !text.isEmpty
    )

    val isAlphabetical = Predicate.lift(
      error = "Non alphabetical text",
      fn = (text : String) => text.matches("^(?U)[\\p{Alpha}\\-'. ]+")
    )

    /**
     * "12345" is non-empty, so only the alphabetical check fails and just its message is expected.
     */
    val nonBlankAlphabeticalTextCheck = notBlank and isAlphabetical

    nonBlankAlphabeticalTextCheck("12345") shouldBe (
      "Non alphabetical text".invalid
    )
  }

  "Predicate ADTs" should "be combined using a sum type i.e. logical ORs" in {

    val isTest = Predicate.lift(
      error = List("Environment can be test"),
      fn = (text : String) => text.equalsIgnoreCase("test")
    )

    val isUAT = Predicate.lift(
      error = List("Environment can be a uat"),
      fn = (text : String) => text.equalsIgnoreCase("uat")
    )

    /**
     * Errors are lists so both failures can be joined; "dev" matches neither, giving the messages
     * in operand order.
     */
    val nonLiveEnvironment = isTest or isUAT

    nonLiveEnvironment("dev") shouldBe (
      List("Environment can be test", "Environment can be a uat").invalid
    )
  }
}
