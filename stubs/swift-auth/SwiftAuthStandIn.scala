/*
 * Stand-in for the OpenStack Swift sign-in (Keystone v2.0 tokens), for the health check tests.
 * `POST /auth/v2.0/tokens` with password credentials answers a fresh token when user and password are
 * the ones of its settings (-Dswift.user, -Dswift.password, -Dswift.port, default 8080), 401 otherwise.
 */
package stubs.swift

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.time.Instant
import java.util.UUID

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.Json
import io.circe.parser.parse

object SwiftAuthStandIn {

  def main(args: Array[String]): Unit = {
    val user = sys.props.getOrElse("swift.user", "swift")
    val password = sys.props.getOrElse("swift.password", "swift")
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", sys.props.getOrElse("swift.port", "8080").toInt), 0)
    server.createContext("/auth/v2.0/tokens", (exchange: HttpExchange) => {
      val body = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
      val credentials = parse(body).toOption.map(_.hcursor.downField("auth").downField("passwordCredentials"))
      val signedIn = exchange.getRequestMethod == "POST" && credentials.exists { c =>
        c.get[String]("username").contains(user) && c.get[String]("password").contains(password)
      }
      val (status, answer) =
        // A successful answer holds only the token's id and expiry, whereas a real Keystone v2.0
        // token response also carries the user and a service catalog.
        if (signedIn) 200 -> Json.obj("access" -> Json.obj("token" -> Json.obj(
          "id" -> Json.fromString(UUID.randomUUID().toString),
          "expires" -> Json.fromString(Instant.now().plusSeconds(3600).toString))))
        else 401 -> Json.obj("error" -> Json.obj("code" -> Json.fromInt(401), "message" -> Json.fromString("Invalid user / password")))
      val bytes = answer.noSpaces.getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.add("Content-Type", "application/json")
      exchange.sendResponseHeaders(status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    println(s"Swift sign-in stand-in listening on ${server.getAddress}")
  }
}
