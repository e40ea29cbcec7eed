package pp.util.rest

import io.circe.{Decoder => JsonDecoder, _}

object Decoder {
  /**
   * The first Printer field is dropNullValues, so null-valued keys are left out: {"a":null} prints
   * as {}.
   */
  val printer: Printer = Printer.noSpaces.copy(true)

  // Decodes any JSON value into its compact textual form
  implicit val decodeString: JsonDecoder[String] = (c: HCursor) =>
    c.value match {
      case v if v != null => Right(printer.pretty(v))
      case _ => Left(DecodingFailure("String", c.history))
    }
}
