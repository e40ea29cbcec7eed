/*
 * Tests the parallel mapReduce helper by summing integers, counting words and running four
 * registration checks at once. Each test gets back a CancelableFuture and asserts inside map, so
 * AsyncFlatSpec waits for the future before it reports a result. The registration checks live in a
 * helper object that wraps each Predicate so it yields a plain list of error messages, which
 * mapReduce then merges.
 */
package pp.util.function

import cats.{Semigroup, SemigroupK}
import cats.data.{NonEmptyList, ValidatedNel}
import cats.instances.int._
import monix.execution.CancelableFuture
import org.scalatest.EitherValues
import org.scalatest.flatspec.AsyncFlatSpec
import org.scalatest.matchers.should.Matchers
import pp.util.function.ExecutionUtility._
import pp.util.instance.MonoidInstances.{listMonoid, traversableTuplesMonoid}

import scala.collection.immutable.ListMap

class ExecutionUtilitySpec extends AsyncFlatSpec with Matchers with EitherValues {

  /**
   * Splitting on runs of non-word characters drops punctuation and spaces, and split discards
   * trailing empty strings. So the sample text, which starts with a letter and ends with a space,
   * yields only real words, lowercased so that "Butter" and "butter" count together.
   */
  private def getWords(input: String): Vector[String] = input.split("\\W+").map(w => w.toLowerCase).toVector

  "Map reduce function" should "calculate the sum of numbers in parallel and combine their result with a supplied monoid" in {
    val numbersTill100 = (1 to 100).toVector

    val eventualResult: CancelableFuture[Int] = mapReduce(numbersTill100)(identity)

    eventualResult.map {
      sumOfNumbers =>
        // With 100 numbers the closed form gives 100 * 101 / 2 = 5050.
        assert(sumOfNumbers == (100 * (100 + 1) / 2))
    }
  }

  "Map reduce function with custom monoid definition" should "find the word count in parallel and combine their result" in {
    val linesOfText: String = "Betty Botter bought some butter " +
      "But she said this butter is bitter " +
      "If I put it in my batter It will make my batter bitter " +
      "But a bit of better butter Will surely make my batter better " +
      "So she bought a bit of butter Better than her bitter butter " +
      "And she put it in her batter And her batter was not bitter " +
      "So it was better Betty Botter Bought a bit of better butter "

    // Each word becomes a one-element list pairing it with 1, and the combined result is checked
    // for per-word totals.
    val stringToTraversableTuples: String => List[(String, Int)] = word => List((word, 1))

    val eventualResult: CancelableFuture[Iterable[(String, Int)]] = mapReduce(getWords(linesOfText))(stringToTraversableTuples)

    eventualResult.map {
      wordCount => {
        // Sorting by word only makes the comparison stable; exists then checks a single pair, and
        // the long message is shown just on failure.
        val sortedResult = ListMap(wordCount.toSeq.sortBy(_._1): _*)

        assert(sortedResult.exists(_ == ("better", 5)),
          "The expected sorted result is\n\t\t\t\t\t| \"a\" -> 3, \"and\" -> 2, \"batter\" -> 5, \"better\" -> 5, \"betty\" -> 2, \"bit\" -> 3, \"bitter\" -> 4, \"botter\" -> 2,\n\t\t\t\t\t| \"bought\" -> 3, \"but\" -> 2, \"butter\" -> 6, \"her\" -> 3, \"i\" -> 1, \"if\" -> 1, \"in\" -> 2, \"is\" -> 1, \"it\" -> 4,\n\t\t\t\t\t| \"make\" -> 2, \"my\" -> 3, \"not\" -> 1, \"of\" -> 3, \"put\" -> 2, \"said\" -> 1, \"she\" -> 3, \"so\" -> 2, \"some\" -> 1,\n\t\t\t\t\t| \"surely\" -> 1, \"than\" -> 1, \"this\" -> 1, \"was\" -> 2, \"will\" -> 2\n\t\t\t\t".stripMargin)
      }
    }
  }

  "Evaluation of predicates" must "be done in parallel for a case class" in {
    import PredicatesTestHelper.{RegistrationData, validate}

    // Every field breaks its rule. The username has "$" and "€", and "password" is 8 characters
    // with no uppercase letter. "H0mer" contains a digit, and 10 is below 18, so four messages are
    // expected.
    val processing: CancelableFuture[List[String]] = validate(RegistrationData(username = "U$€rNam€", password = "password", name = "H0mer", age = 10))

    processing.map(validationErrors => assert(validationErrors.size == 4))
  }

  object PredicatesTestHelper {

    type ValidationResult[A] = ValidatedNel[String, A]
    type RegistrationValidation = RegistrationData => List[String]

    final case class RegistrationData(username: String, password: String, name: String, age: Int)

    /**
     * Turns a Predicate's validated result into a list of messages, empty when the check passes,
     * so the results can be merged as lists.
     */
    implicit class PredicateEnhancement[E](val predicate: Predicate[NonEmptyList[String], E]) {
      def evaluate(item: E): List[String] =
        predicate(item).invalidAsOption
          .getOrElse(List.empty)
    }

    implicit class ValidatedEnhancement(val validated: ValidationResult[_]) {
      def invalidAsOption: Option[List[String]] =
        // Swapping the Either moves the Invalid side to Right, so an Invalid NonEmptyList becomes
        // Some(list) and a Valid result becomes None.
        validated.toEither.swap.toOption
          .map(_.toList)
    }

    def validate(registrationData: RegistrationData): CancelableFuture[List[String]] =
      // Each of the four validations runs as a separate mapped task, and the per-check message
      // lists are merged into one list.
      mapReduce(allPredicates)(predicate => predicate(registrationData))

    private def allPredicates: List[RegistrationValidation] = {
      List(
        usernameValidation,
        passwordValidation,
        nameValidation,
        ageValidation
      )
    }

    private def usernameValidation: RegistrationValidation =
      registrationData => hasValidUserName.evaluate(registrationData.username)

    private def passwordValidation: RegistrationValidation =
      registrationData => hasValidPassword.evaluate(registrationData.password)

    private def nameValidation: RegistrationValidation =
      registrationData => hasValidName.evaluate(registrationData.name)

    private def ageValidation: RegistrationValidation =
      registrationData => hasValidAge.evaluate(registrationData.age)

    private def hasValidUserName: Predicate[NonEmptyList[String], String] =
      Predicate.lift(
        error = functionalErrors("Username cannot contain special characters."),
        fn = userName => userName.matches("^[a-zA-Z0-9]+$")
      )

    private def hasValidPassword: Predicate[NonEmptyList[String], String] =
      Predicate.lift(
        error = functionalErrors("Password must be at least 10 characters long, including an uppercase and a lowercase letter, one number and one special character."),
        fn = password => password.matches("(?=^.{10,}$)((?=.*\\d)|(?=.*\\W+))(?![.\\n])(?=.*[A-Z])(?=.*[a-z]).*$")
      )

    private def hasValidName: Predicate[NonEmptyList[String], String] =
      Predicate.lift(
        error = functionalErrors("Name cannot contain spaces, numbers or special characters."),
        fn = name => name.matches("^[a-zA-Z]+$")
      )

    private def hasValidAge: Predicate[NonEmptyList[String], Int] =
      Predicate.lift(
        error = functionalErrors("You must be aged 18 and not older than 75 to use our services."),
        fn = age => age >= 18 && age <= 75
      )

    /**
     * Derives concatenation of NonEmptyList[String] from its SemigroupK, giving an implicit
     * Semigroup in scope where the predicates are lifted.
     */
    implicit val nelSemigroup: Semigroup[NonEmptyList[String]] = SemigroupK[NonEmptyList].algebra[String]
  }
}
