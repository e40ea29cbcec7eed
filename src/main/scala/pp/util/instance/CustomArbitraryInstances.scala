/*
 * Supplies scalacheck generators for country codes, completed futures and strings refined by a
 * regular expression. Regex strings come from `RegexGen`, a small recursive-descent builder. In
 * it, `alternatives` splits on `|` and `sequence` reads atoms and their quantifiers until `|` or
 * `)`. Both return the generator together with the index where reading stopped, and the caller
 * resumes from that index. Since the builder reads only part of regex syntax, its samples are
 * filtered against the real regex before they become refined values.
 */
package pp.util.instance

import java.util.Locale

import eu.timepit.refined.api.Refined
import eu.timepit.refined.string.MatchesRegex
import org.scalacheck.{Arbitrary, Gen}
import pp.util.domain.Common.ISO3166CountryCode
import shapeless.Witness

import scala.concurrent.Future

/** Arbitrary instances that scalacheck and its add-ons lack. */
object CustomArbitraryInstances {

  implicit val countryCodeArbitrary: Arbitrary[ISO3166CountryCode] =
    // Picks one of the JDK's two-letter ISO 3166 country codes.
    Arbitrary(Gen.oneOf(Locale.getISOCountries.toSeq).map(ISO3166CountryCode))

  implicit def futureArbitrary[A](implicit arbitrary: Arbitrary[A]): Arbitrary[Future[A]] =
    Arbitrary(arbitrary.arbitrary.map(Future.successful))

  /** Strings matching the regular expression R (literals, classes, the escapes `\d`, `\w` and `\s`,
    * groups with `|`, and the quantifiers `*`, `+`, `?`, `{n}`, `{n,}` and `{n,m}`). */
  implicit def matchesArbitrary[R <: String](implicit regex: Witness.Aux[R]): Arbitrary[String Refined MatchesRegex[R]] =
    // `suchThat` drops every sample the real regex rejects, which is what lets `unsafeApply` skip
    // the refinement check. A pattern the builder reads differently yields dropped samples, not
    // wrong values.
    Arbitrary(RegexGen(regex.value).suchThat(_.matches(regex.value)).map(Refined.unsafeApply[String, MatchesRegex[R]]))

  private object RegexGen {
    def apply(regex: String): Gen[String] = {
      val (gen, _) = alternatives(regex, 0)
      gen
    }

    private def alternatives(regex: String, start: Int): (Gen[String], Int) = {
      val (first, end) = sequence(regex, start)
      // For "a|b|c" this builds oneOf(a, oneOf(b, c)), so "a" comes about half the time and "b"
      // and "c" about a quarter each.
      if (end < regex.length && regex(end) == '|') {
        val (rest, restEnd) = alternatives(regex, end + 1)
        (Gen.oneOf(first, rest), restEnd)
      } else (first, end)
    }

    private def sequence(regex: String, start: Int): (Gen[String], Int) = {
      var parts = List.empty[Gen[String]]
      var i = start
      // Stopping at `)` leaves the closing parenthesis for the `(` case, which steps over it with
      // end + 1.
      while (i < regex.length && regex(i) != '|' && regex(i) != ')') {
        val (atom, afterAtom) = regex(i) match {
          case '(' =>
            val (group, end) = alternatives(regex, i + 1)
            (group, end + 1)
          case '[' =>
            // The class ends at the first `]`; `characterClass` reads only ranges and single
            // characters inside it.
            val end = regex.indexOf(']', i + 1)
            (Gen.oneOf(characterClass(regex.substring(i + 1, end))).map(_.toString), end + 1)
          case '.'  => (Gen.alphaNumChar.map(_.toString), i + 1)
          // An escape takes two characters. Escapes other than \d, \w and \s stand for the
          // character itself, so "\." yields ".".
          case '\\' => (escaped(regex(i + 1)).map(_.toString), i + 2)
          case c    => (Gen.const(c.toString), i + 1)
        }
        // Draws a count between min and max, then samples the atom separately for each repetition.
        def repeated(min: Int, max: Int) = Gen.choose(min, max).flatMap(Gen.listOfN(_, atom)).map(_.mkString)
        val (quantified, next) =
          if (afterAtom < regex.length) regex(afterAtom) match {
            // `*` and `+` are capped at five repetitions.
            case '*' => (repeated(0, 5), afterAtom + 1)
            case '+' => (repeated(1, 5), afterAtom + 1)
            case '?' => (Gen.oneOf(Gen.const(""), atom), afterAtom + 1)
            case '{' =>
              val end = regex.indexOf('}', afterAtom)
              // The -1 limit keeps the empty part after a trailing comma. "{3}" gives exactly 3
              // repetitions, "{2,}" gives 2 to 7 (min + 5), and "{2,4}" gives 2 to 4.
              val bounds = regex.substring(afterAtom + 1, end).split(",", -1).map(_.trim)
              val min = bounds(0).toInt
              (repeated(min, if (bounds.length == 1) min else if (bounds(1).isEmpty) min + 5 else bounds(1).toInt), end + 1)
            case _   => (atom, afterAtom)
          } else (atom, afterAtom)
        parts = parts :+ quantified
        i = next
      }
      (Gen.sequence[List[String], String](parts).map(_.mkString), i)
    }

    private def escaped(c: Char): Gen[Char] = c match {
      case 'd' => Gen.numChar
      // \w yields an underscore about one time in ten, otherwise a letter or digit.
      case 'w' => Gen.frequency(9 -> Gen.alphaNumChar, 1 -> Gen.const('_'))
      case 's' => Gen.oneOf(' ', '\t', '\n')
      case _   => Gen.const(c)
    }

    /**
     * Each match is either a range, expanded to every character between its ends, or a single
     * character. "a-c_" gives a, b, c and _.
     */
    private def characterClass(spec: String): Seq[Char] =
      "(.)-(.)|(.)".r.findAllMatchIn(spec).flatMap { m =>
        if (m.group(1) != null) (m.group(1).head to m.group(2).head) else Seq(m.group(3).head)
      }.toSeq
  }
}
