/*
 * Posts the user and password as a Keystone v2.0 token request. The check succeeds only when the
 * answer is a 2xx status and its JSON body holds `access.token.id`. Anything else, including an
 * unreachable host or a timeout, ends as a `Failure`.
 */
package pp.util.health

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.time.Duration

import io.circe.Json
import io.circe.parser.parse

import scala.util.Try

/** Whether the OpenStack Swift sign-in (Keystone v2.0) accepts the credentials. */
object SwiftCheck {

  def checkSwiftConnection(authUrl: String, user: String, password: String): Try[Unit] = Try {
    val body = Json.obj("auth" -> Json.obj("passwordCredentials" -> Json.obj(
      "username" -> Json.fromString(user), "password" -> Json.fromString(password))))
    val request = HttpRequest.newBuilder(URI.create(authUrl.stripSuffix("/") + "/tokens"))
      .timeout(Duration.ofSeconds(5))
      .header("Content-Type", "application/json")
      .POST(HttpRequest.BodyPublishers.ofString(body.noSpaces))
      .build()
    val response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build()
      .send(request, HttpResponse.BodyHandlers.ofString())
    // A body that is not JSON, or that lacks the path, gives None instead of throwing.
    val token = parse(response.body()).toOption.flatMap(_.hcursor.downField("access").downField("token").get[String]("id").toOption)
    // Integer division maps every status from 200 to 299 to 2; a 401 gives 4 and fails.
    if (response.statusCode() / 100 != 2 || token.isEmpty)
      throw new IllegalStateException(s"Swift sign-in failed with status ${response.statusCode()}")
  }
}
