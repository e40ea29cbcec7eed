/*
 * Supplies a circe decoder that turns any non-null JSON value into its compact text. The printer
 * below also drops null-valued object fields.
 */
package pp.util.store

import io.circe.Decoder.Result
import io.circe.{HCursor, Printer}

object Decoder {
  implicit val decodeString: io.circe.Decoder[String] =
    new io.circe.Decoder[String] {
      final def apply(c: HCursor): Result[String] = {
        val json = c.value
        if (json != null) Right(printer.pretty(json)) else Left(io.circe.DecodingFailure("String", c.history))
      }
    }

  val printer = Printer.noSpaces.copy(dropNullValues = true)
}
