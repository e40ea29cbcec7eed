package pp.util

import com.google.i18n.phonenumbers.PhoneNumberUtil
import pp.i18n.Translation
import pp.util.domain.Common.{ISO3166CountryCode, ISO639LanguageCode}

import scala.jdk.CollectionConverters._
import scala.util.Try

object Util extends Translation {

  /** The elements of the first list that the second lacks. */
  def getDiffOfLists[A](first: List[A], second: List[A]): List[A] = first.filterNot(second.contains)

  /** Both lists hold the same elements, in any order. */
  def equalsAll[A](first: List[A], second: List[A]): Boolean =
    first.groupBy(identity).view.mapValues(_.size).toMap == second.groupBy(identity).view.mapValues(_.size).toMap

  /** A duration in seconds as weeks, days, hours and minutes, leaving out the units that are zero. */
  def getTokenExpiryDuration(seconds: Long)(implicit languageCode: ISO639LanguageCode): String = {
    val units = List("unit_week" -> 604800L, "unit_day" -> 86400L, "unit_hour" -> 3600L, "unit_minute" -> 60L)
    units.foldLeft((seconds, List.empty[String])) { case ((rest, parts), (unit, size)) =>
      val count = rest / size
      (rest % size, if (count > 0) parts :+ s"$count ${translate(unit, Nil, languageCode)}" else parts)
    }._2.mkString(", ")
  }

  private val phoneNumberUtil = PhoneNumberUtil.getInstance()

  private val euCountries = List("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
    "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE")
  private val eeaCountries = euCountries ++ List("IS", "LI", "NO")

  /** The regions of a country code; `EU`, `EN` (the EEA) and `OE` (outside the EEA) stand for groups. */
  private def regionsOf(countryCode: ISO3166CountryCode): List[String] = countryCode.code match {
    case "EU" => euCountries
    case "EN" => eeaCountries
    case "OE" => phoneNumberUtil.getSupportedRegions.asScala.toList.sorted.filterNot(eeaCountries.contains)
    case code => List(code)
  }

  private def isValidIn(number: String, region: String): Boolean =
    Try(phoneNumberUtil.isValidNumberForRegion(phoneNumberUtil.parse(number, region), region)).getOrElse(false)

  /** Right when one country, the given one or one of its group, finds every number valid. */
  def validatePhoneNumbers(countryCode: ISO3166CountryCode, phoneNumbers: Seq[String]): Either[String, Seq[String]] =
    if (regionsOf(countryCode).exists(region => phoneNumbers.forall(isValidIn(_, region)))) Right(phoneNumbers)
    else Left(s"Invalid phone number(s) for ${countryCode.code}: ${phoneNumbers.mkString(", ")}")

  def firstLetterToLower(text: String): String =
    if (text.isEmpty) text else s"${text.head.toLower}${text.tail}"

  /** Replaces each `@{{key}}` whose key is in the map by `@` and its value; line breaks become one space. */
  def parseAndReplacePlaceholderText(text: String, replacements: Map[String, String]): String =
    "@\\{\\{(.*?)\\}\\}".r.replaceAllIn(text.replaceAll("\n+", " "), placeholder =>
      java.util.regex.Matcher.quoteReplacement(
        replacements.get(placeholder.group(1)).map("@" + _).getOrElse(placeholder.matched)))

  private val htmlEntities = Map("lt" -> "<", "gt" -> ">", "amp" -> "&", "quot" -> "\"", "apos" -> "'", "nbsp" -> "\u00a0")

  /** Decodes the named HTML entities and numeric character references; anything else stays as written. */
  def decodeHTMLCharacters(text: String): String =
    "&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z]+);".r.replaceAllIn(text, entity => {
      val name = entity.group(1)
      val decoded =
        if (name.startsWith("#x") || name.startsWith("#X")) Some(Integer.parseInt(name.drop(2), 16).toChar.toString)
        else if (name.startsWith("#")) Some(name.drop(1).toInt.toChar.toString)
        else htmlEntities.get(name)
      java.util.regex.Matcher.quoteReplacement(decoded.getOrElse(entity.matched))
    })
}
