/*
 * Tests that chaining a string-to-number transformation with a non-negative check yields the
 * numeric error message for input that is not all digits.
 */
package pp.util.function

import cats.implicits.catsSyntaxValidatedId
import org.scalatest.EitherValues
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers

class TransformationSpec extends AnyFlatSpec with Matchers with EitherValues {

  "Chaining a transformation with predicate" should "work" in {

    /** Checks for numeric string and cast to int */
    def text2Numeric: Transformation[String, Validated[Int]] =
      Transformation { (s: String) =>
        // Every character must be a digit, so a signed value such as "-5" is rejected here as
        // non-numeric.
        def isAllDigits(text: String) = text.forall(_.isDigit)
        if (!isAllDigits(s)) functionalErrors("Supplied value must be numeric!").invalid
        else s.toInt.valid
      }

    def isPositiveNumber: Predicate[cats.data.NonEmptyList[String], Int] =
      Predicate.lift(functionalErrors("Supplied value must be a positive number!"), _ >= 0)

    val positiveNumberCheck = Transformation(isPositiveNumber)
    /**
     * The predicate step is applied after text2Numeric, taking its validated Int.
     */
    val combined = text2Numeric andThen positiveNumberCheck

    // "non-numeric" fails the digit test on its first letter, so the left side must carry the
    // numeric message.
    combined(("non-numeric")).toEither.left.value.toList should contain("Supplied value must be numeric!")
  }
}
