/*
 * Serves the health check of the service. A GET on the short or the service path waits for the
 * implementor's checkHealth, keeps the messages of the checks that failed, and answers a JSON
 * report. The answer is 200 when no check failed and 503 otherwise. The implementor supplies
 * checkHealth, serviceName and servicePath, while V1_PATH comes from BaseRoute.
 */
package pp.util.rest

import akka.http.scaladsl.model.{ContentTypes, HttpEntity, HttpResponse, StatusCodes}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import io.circe.Json
import pp.util.PPConfig

import scala.concurrent.Future
import scala.util.{Failure, Try}

/** `GET /v1/health` (and `/v1/<servicePath>/health`): passing, or failing with the messages of the failed checks. */
trait HealthRoute extends BaseRoute {

  def checkHealth(): Future[Seq[Try[Unit]]]

  def serviceName: String

  def servicePath: String

  lazy val healthRoute: Route = get {
    pathPrefix(V1_PATH) {
      (path("health") | path(servicePath / "health")) {
        // A failed future gives no report: onSuccess hands its exception on to the route's
        // exception handling.
        onSuccess(checkHealth()) { results =>
          // Passing checks leave no trace; for example, results of Success, Failure("db down") and
          // Success give output ["db down"] and status failing.
          val failures = results.collect { case Failure(error) => error.getMessage }
          val body = Json.obj(
            "name" -> Json.fromString("Service Health Check"),
            "output" -> Json.fromValues(failures.map(Json.fromString)),
            "serviceId" -> Json.fromString(PPConfig.serviceUUID),
            "serviceName" -> Json.fromString(serviceName),
            "status" -> Json.fromString(if (failures.isEmpty) "passing" else "failing"))
          complete(HttpResponse(if (failures.isEmpty) StatusCodes.OK else StatusCodes.ServiceUnavailable,
            entity = HttpEntity(ContentTypes.`application/json`, body.noSpaces)))
        }
      }
    }
  }
}
