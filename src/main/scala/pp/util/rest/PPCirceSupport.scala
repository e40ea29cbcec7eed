/*
 * Makes circe JSON usable as akka-http entities. Any type with an Encoder is printed through the
 * Decoder printer as an application/json entity. A JSON body is parsed as UTF-8 and then decoded
 * while gathering every failure; when decoding fails, the JSON is logged and the failures are
 * thrown together as Errors.
 */
package pp.util.rest

import akka.http.scaladsl.marshalling.{Marshaller, ToEntityMarshaller}
import akka.http.scaladsl.model.{ContentTypes, HttpEntity, MediaTypes}
import akka.http.scaladsl.unmarshalling.{FromEntityUnmarshaller, Unmarshaller}
import cats.data.Validated
import com.typesafe.scalalogging.Logger
import io.circe.{Encoder, Errors, Decoder => JsonDecoder}
import io.circe.parser.parse

/** circe JSON for akka-http: compact, None fields left out (the printer of [[Decoder]]); a body that fails to decode fails with its `Errors`. */
trait PPCirceSupport {

  private val circeSupportLogger = Logger(classOf[PPCirceSupport])

  implicit def ppCirceMarshaller[A](implicit encoder: Encoder[A]): ToEntityMarshaller[A] =
    Marshaller.withFixedContentType(ContentTypes.`application/json`) { value =>
      HttpEntity(ContentTypes.`application/json`, Decoder.printer.print(encoder(value)))
    }

  implicit def ppCirceUnmarshaller[A](implicit decoder: JsonDecoder[A]): FromEntityUnmarshaller[A] =
    // Only bodies of media type application/json are taken; any other content type fails before
    // parsing.
    Unmarshaller.byteStringUnmarshaller.forContentTypes(MediaTypes.`application/json`).map { bytes =>
      // Text that is not JSON is thrown as the parser's failure, so nothing gets logged for it.
      val json = parse(bytes.utf8String).fold(throw _, identity)
      // Accumulating decoding reports every failing field at once rather than only the first one.
      decoder.decodeAccumulating(json.hcursor) match {
        case Validated.Valid(value) => value
        case Validated.Invalid(failures) =>
          circeSupportLogger.error(s"Json on which decoding failed: ${json.noSpaces}")
          throw Errors(failures)
      }
    }
}
