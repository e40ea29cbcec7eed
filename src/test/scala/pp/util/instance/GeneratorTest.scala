/*
 * Exercises Generator's random across plain, container, case-class, date-time and refined types.
 * Most cases only check that generation does not throw, while the refined cases also check that
 * the value meets its predicate. The imports supply the Arbitrary instances used: Joda and JDK8
 * date-times, refined types, and shapeless derivation for case classes, with
 * CustomArbitraryInstances imported inside the class.
 */
package pp.util.instance

import java.time.ZonedDateTime

import com.fortysevendeg.scalacheck.datetime.joda.ArbitraryJoda._
import com.fortysevendeg.scalacheck.datetime.jdk8.ArbitraryJdk8._
import com.fortysevendeg.scalacheck.datetime.jdk8.granularity.years
import eu.timepit.refined.W
import eu.timepit.refined.api.Refined
import eu.timepit.refined.numeric.Greater
import eu.timepit.refined.scalacheck.all._
import eu.timepit.refined.types.string.NonEmptyString
import org.joda.time.DateTime
import org.scalacheck.Arbitrary.arbitrary
import org.scalacheck.ScalacheckShapeless._
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import pp.util.domain.Common.{ISO3166CountryCode, Matches}

import scala.concurrent.Future

class GeneratorTest extends AnyFlatSpec with Matchers {
  import Generator._
  import CustomArbitraryInstances._

  /**
   * Its Arbitrary instance is derived field by field through the ScalacheckShapeless import.
   */
  case class Person(age: Int, isSingle: Boolean, name: String)

  "Random value generator" should "generate arbitrary instances for various types" in {

    noException should be thrownBy random[Int]
    noException should be thrownBy random[Float]
    noException should be thrownBy random[Double]
    noException should be thrownBy random[String]
    noException should be thrownBy random[Char]
    noException should be thrownBy random[List[String]]
    // These only assert that no exception escapes, so the generated values themselves go
    // unchecked.
    noException should be thrownBy random[Future[Boolean]]
    noException should be thrownBy random[Option[Int]]
    noException should be thrownBy random[Person]
    noException should be thrownBy random[Either[Throwable, Person]]
    noException should be thrownBy random[DateTime]
    noException should be thrownBy random[ZonedDateTime]
  }

  "Random value generator" should "generate arbitrary instances for refined types" in {
    // The literal type 0 makes Greater strict, so 1 passes and 0 fails; value unwraps the Refined
    // wrapper.
    random[Int Refined Greater[W.`0`.T]].value should be > 0

    // NonEmptyString allows a whitespace-only value, so the length is checked untrimmed.
    random[NonEmptyString].value.length should be > 0

    // fullyMatch needs the whole string to match, so "A12" passes but "XA12" fails.
    random[Matches[W.`"(A|B|P|T)[0-9]+"`.T]].value should fullyMatch regex "(A|B|P|T)[0-9]+"

    // A bounded repeat and a class escape are generated, not taken as literal characters. One sample is
    // taken, as random would loop forever on a generator that never matches.
    arbitrary[Matches["[A-Z]{2}\\d{2,4}"]].sample.get.value should fullyMatch regex "[A-Z]{2}\\d{2,4}"
  }

  "Random value generator" should "generate arbitrary instances for ISO country code" in {
    // Only the length of the code is checked, not whether it is a real country code.
    random[ISO3166CountryCode].code should have length 2
  }
}
