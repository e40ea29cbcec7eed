/*
 * Gathers what service routes share: the v1 path prefix, JSON error answers, and the auth and
 * field-filter directives it mixes in. The rejection handler and the exception handler both turn
 * circe decoding failures into a 400. Its message lists the JSON paths of the failing fields,
 * joined by commas. Rejections of any other kind fall back to Akka's default handling.
 */
package pp.util.rest

import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import akka.stream.Materializer
import cats.data.NonEmptyList
import io.circe.{CursorOp, DecodingFailure, Errors, Json}
import pp.util.rest.directives.XHeaderAuthDirectives

/** What every service route shares: the v1 path, error answers, auth header, audit and field filtering. */
trait BaseRoute extends XHeaderAuthDirectives with FilterFields {

  /**
   * Supplied by the route that mixes this in.
   */
  implicit def materializer: Materializer

  val V1_PATH: PathMatcher0 = PathMatcher("v1")

  val InvalidRequestMessage: String = "Invalid request. This can be caused by blank required fields or invalid data: "

  private def badRequest(failures: List[DecodingFailure]): Route =
    complete(HttpResponse(StatusCodes.BadRequest, entity = HttpEntity(ContentTypes.`application/json`,
      Json.obj("msg" -> Json.fromString(InvalidRequestMessage + failures.map(f => CursorOp.opsToPath(f.history)).mkString(","))).noSpaces)))

  private val decodingFailures: PartialFunction[Throwable, List[DecodingFailure]] = {
    // Accumulated errors keep only their `DecodingFailure`s. If none are decoding failures, the
    // 400 message ends with no paths.
    case Errors(NonEmptyList(head, tail)) => (head :: tail).collect { case failure: DecodingFailure => failure }
    case failure: DecodingFailure        => List(failure)
  }

  /** A body that does not decode is answered 400 with the paths of its missing or invalid fields. */
  val requestServiceRejectionHandler: RejectionHandler = RejectionHandler.newBuilder()
    .handle {
      // Malformed content whose cause is not a decoding failure, like every other rejection,
      // reaches the default handler.
      case MalformedRequestContentRejection(_, cause) if decodingFailures.isDefinedAt(cause) => badRequest(decodingFailures(cause))
    }
    .result()
    .withFallback(RejectionHandler.default)

  val exceptionHandler: ExceptionHandler = ExceptionHandler {
    // Exceptions not matched here are left to Akka's default exception handling.
    case cause if decodingFailures.isDefinedAt(cause) => badRequest(decodingFailures(cause))
  }
}
