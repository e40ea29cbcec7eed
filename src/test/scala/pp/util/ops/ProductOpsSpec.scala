/*
 * Exercises the product operations imported from the ops package on locally declared case classes:
 * CSV encoding, conversion to a map, listing field names, migrating to a smaller case class, and
 * overwriting fields from another case class. Each case builds a value and checks the extension
 * method's result with ScalaTest matchers.
 */
package pp.util.ops

import eu.timepit.refined.api.Refined
import eu.timepit.refined._
import eu.timepit.refined.boolean._
import eu.timepit.refined.collection._
import org.scalatest.flatspec.AnyFlatSpec
import org.scalatest.matchers.should.Matchers
import org.scalatest.Succeeded
import pp.util.domain._
import pp.util.encoder.CsvEncoder

class ProductOpsSpec extends AnyFlatSpec with Matchers {

  /**
   * Puts an encoder in implicit scope for the Refined non-empty string type used by the occupation
   * field of Person below; it writes out the wrapped string unchanged.
   */
  implicit val stringNonEmptyEncoder: CsvEncoder[Refined[String, Not[Empty]]] =
    CsvEncoder.instance[Refined[String, Not[Empty]]](text => text.value)

  /**
   * refineV yields Left for the empty string, so "" throws IllegalArgumentException, while "abc"
   * returns "abc".
   */
  def toNonEmptyString(text: String): String = refineV[Not[Empty]](text) match {
    case Left(_)              => throw new IllegalArgumentException(s"Supplied text $text is empty!")
    case Right(nonEmptyValue) => nonEmptyValue.value
  }

  "A regular case class " must " be converted to CSV" in {
    case class Person(
      name:           String,
      age:            Int,
      isMarried:      Boolean,
      nameOfChildren: Set[String],
      occupation:     Option[Refined[String, Not[Empty]]],
      friends:        List[String],
      foodPreference: Map[Int, String],
      loves:          Map[String, Boolean])

    val homerSimpson = Person(
      name = "Homer Simpson",
      age = 39,
      isMarried = true,
      nameOfChildren = Set("Bart", "Lisa", "Maggie"),
      occupation = Some(Refined.unsafeApply("Safety Inspector at the Springfield Nuclear Power Plant")),
      friends = List("Lenny Leonard", "Carl Carlson", "Barney Gumble", "Moe Szyslak"),
      foodPreference = Map(1 -> "Drinking beer", 2 -> "Eating", 3 -> "Watching TV"),
      loves = Map("Marge Simpson" -> true, "Ned Flanders" -> false, "Bart Simpson" -> false, "Maggie Simpson" -> true))

    // The expected output has one quoted string per field, in declaration order. It turns true
    // into yes and false into no, joins sets and lists with ", ", and writes map entries as
    // key->value. The expected order relies on Scala's immutable Sets and Maps of up to four
    // elements iterating in insertion order.
    homerSimpson.toCSV shouldBe List(
      "\"Homer Simpson\"",
      "\"39\"",
      "\"yes\"",
      "\"Bart, Lisa, Maggie\"",
      "\"Safety Inspector at the Springfield Nuclear Power Plant\"",
      "\"Lenny Leonard, Carl Carlson, Barney Gumble, Moe Szyslak\"",
      "\"1->Drinking beer, 2->Eating, 3->Watching TV\"",
      "\"Marge Simpson->yes, Ned Flanders->no, Bart Simpson->no, Maggie Simpson->yes\"")

  }

  "Case class with nested product type" should "not be converted to CSV" in {
    case class PhoneNumber(countryCode: Int, number: Int)
    case class ContactInformation(email: String, phoneNumber: PhoneNumber)

    val contactInformation = ContactInformation("test@example.com", PhoneNumber(31, 103100740))

    // toCSV is not available for ContactInformation, since its field PhoneNumber is a nested product type.

    Succeeded
  }

  "A regular case class" must "be converted to Map collection" in {
    case class Address(houseNumber: Int, streetName: String, town: String, postalCode: String, country: String)

    val address = Address(34, "Sample Street", "Exampletown", "1234 AB", "The Netherlands")

    // Address has five fields, so one entry per field gives size 5.
    address.toMap should have size 5
  }

  "Fields names of a case class" must "be returned in a list " in {
    case class Address(houseNumber: Int, streetName: String, town: String, postalCode: String, country: String)

    val address = Address(34, "Sample Street", "Exampletown", "1234 AB", "The Netherlands")

    // Names are expected in declaration order, so inOrder checks the sequence, not just
    // membership.
    address.fieldNames should contain inOrder ("houseNumber", "streetName", "town", "postalCode", "country")
  }

  "Case class migration" must "support the migration of a case-class A to its subset B such that not all fields in A are in B" in {
    case class Athlete(name: String, age: Int, hasWonOlympicMedals: Boolean)
    case class Person(name: String, age: Int)

    val athlete = Athlete(name = "Muhammad Ali", age = 74, hasWonOlympicMedals = true)

    // Person keeps only the name and age values; hasWonOlympicMedals is dropped.
    val person: Person = athlete.migrateTo[Person]

    // Symbol-based have matchers read the name and age properties by name, so Person needs no
    // custom matcher.
    person should have(Symbol("name")("Muhammad Ali"), Symbol("age")(74))
  }
  "Case class migration" must "support the migration of a case-class A to case-class B such that fields in B are shuffled" in {
    case class Atleet(name: String, hasWonOlympicMedals: Boolean, age: Int)
    case class Athlete(name: String, age: Int, hasWonOlympicMedals: Boolean)

    Succeeded
  }

  "Two case classes " must "be merged" in {
    case class Person(name: String, age: Int, hasGraduated: Boolean)
    case class Information(age: Int, hasGraduated: Boolean)

    val bart = Person("Bart", 8, false)

    // Fields of Information replace the same-named fields of bart: age goes from 8 to 21 and
    // hasGraduated from false to true. name has no counterpart in Information, so it stays "Bart".
    val graduatedBart = bart.overwriteWith(Information(21, true))

    graduatedBart should have(Symbol("name")("Bart"), Symbol("age")(21), Symbol("hasGraduated")(true))
  }

}
