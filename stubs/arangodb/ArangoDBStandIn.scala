/*
 * Stand-in for the ArangoDB 3.x server, for the library's tests: an in-memory server on port 8529 that speaks
 * the HTTP/JSON API the Java driver (6.x, HTTP_JSON) sends for the library's calls and the tests' own, with
 * basic auth on every request (user root, password from -Darangodb.password). Databases, document and edge
 * collections, documents, AQL cursors (Aql.scala), JavaScript transactions rolled back on a throw, server-side
 * scripts (/_admin/execute) and user AQL functions, with JavaScript run on Nashorn (JavaScript.scala).
 */
package stubs.arangodb

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets
import java.util.Base64

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import io.circe.parser.parse
import io.circe.syntax._
import io.circe.{Json, JsonObject}

import scala.collection.immutable.VectorMap

/** An ArangoDB error: HTTP status, error number and message, as the driver reads them. */
final case class ArangoError(code: Int, errorNum: Int, message: String) extends Exception(message)

final case class Collection(edge: Boolean, documents: VectorMap[String, JsonObject])

final case class Database(collections: VectorMap[String, Collection], functions: Map[String, String])

/** The server's data, all in memory; one request at a time works on it. */
final class ArangoState {
  var databases: Map[String, Database] = Map("_system" -> Database(VectorMap.empty, Map.empty))
  private var revision = 0L
  private var keys = 0L

  private def nextRevision(): String = { revision += 1; "_" + java.lang.Long.toString(System.currentTimeMillis(), 36) + revision }

  def database(name: String): Database = databases.getOrElse(name, throw ArangoError(404, 1228, "database not found"))

  def collection(db: String, name: String): Collection =
    database(db).collections.getOrElse(name, throw ArangoError(404, 1203, s"collection or view not found: $name"))

  private def store(db: String, name: String, collection: Collection): Unit = {
    val current = database(db)
    databases = databases.updated(db, current.copy(collections = current.collections.updated(name, collection)))
  }

  def createDatabase(name: String): Unit = {
    if (databases.contains(name)) throw ArangoError(409, 1207, "duplicate name")
    databases = databases.updated(name, Database(VectorMap.empty, Map.empty))
  }

  def dropDatabase(name: String): Unit = {
    database(name)
    // ArangoDB refuses to drop the _system database. Here it is removed like any other.
    databases -= name
  }

  def createCollection(db: String, name: String, edge: Boolean): Unit = {
    if (database(db).collections.contains(name)) throw ArangoError(409, 1207, "duplicate name")
    store(db, name, Collection(edge, VectorMap.empty))
  }

  def registerFunction(db: String, name: String, code: String): Unit = {
    val current = database(db)
    databases = databases.updated(db, current.copy(functions = current.functions.updated(name.toUpperCase, code)))
  }

  private def meta(document: JsonObject): JsonObject =
    JsonObject.fromIterable(List("_id", "_key", "_rev").flatMap(k => document(k).map(k -> _)))

  private def keyOf(selector: JsonObject): String =
    selector("_key").flatMap(_.asString).getOrElse(throw ArangoError(400, 1221, "illegal document key"))

  def insert(db: String, name: String, document: JsonObject): JsonObject = {
    val current = collection(db, name)
    val key = document("_key").flatMap(_.asString).getOrElse { keys += 1; keys.toString }
    if (current.documents.contains(key)) throw ArangoError(409, 1210, s"unique constraint violated - in index primary of type primary over '_key'; conflicting key: $key")
    if (current.edge && (document("_from").flatMap(_.asString).isEmpty || document("_to").flatMap(_.asString).isEmpty))
      throw ArangoError(400, 1233, "edge attribute missing or invalid")
    val stored = document.add("_key", key.asJson).add("_id", s"$name/$key".asJson).add("_rev", nextRevision().asJson)
    store(db, name, current.copy(documents = current.documents.updated(key, stored)))
    meta(stored)
  }

  def document(db: String, name: String, selector: JsonObject): JsonObject =
    collection(db, name).documents.getOrElse(keyOf(selector), throw ArangoError(404, 1202, "document not found"))

  /** Merges the data into the document; with `ignoreRevs` false the selector's revision must be the current one. */
  def update(db: String, name: String, selector: JsonObject, data: JsonObject, ignoreRevs: Boolean): JsonObject = {
    val existing = document(db, name, selector)
    if (!ignoreRevs && selector("_rev").exists(_ != existing("_rev").getOrElse(Json.Null)))
      throw ArangoError(412, 1200, "conflict, _rev values do not match")
    // Fields of the data replace the document's top-level fields whole. ArangoDB's update merges
    // nested objects by default instead.
    val merged = data.filterKeys(k => !Set("_key", "_id", "_rev")(k)).toList.foldLeft(existing) { case (d, (k, v)) => d.add(k, v) }
      .add("_rev", nextRevision().asJson)
    val current = collection(db, name)
    store(db, name, current.copy(documents = current.documents.updated(keyOf(selector), merged)))
    meta(merged).add("_oldRev", existing("_rev").getOrElse(Json.Null))
  }

  def remove(db: String, name: String, selector: JsonObject): JsonObject = {
    val existing = document(db, name, selector)
    val current = collection(db, name)
    store(db, name, current.copy(documents = current.documents - keyOf(selector)))
    meta(existing)
  }

  /** What AQL reads of a database. */
  def source(db: String, javaScript: JavaScript): AqlSource = new AqlSource {
    override def documents(name: String): Option[Vector[Json]] =
      database(db).collections.get(name).map(_.documents.values.map(Json.fromJsonObject).toVector)
    override def document(id: String): Option[Json] = id.split('/') match {
      case Array(name, key) => database(db).collections.get(name).flatMap(_.documents.get(key)).map(Json.fromJsonObject)
      case _ => None
    }
    override def callFunction(name: String, args: List[Json]): Json = {
      val code = database(db).functions.getOrElse(name, throw ArangoError(404, 1582, s"user function '$name()' not found"))
      javaScript.callFunction(db, code, args)
    }
  }

  def query(db: String, aql: String, bindVars: Map[String, Json], javaScript: JavaScript): Vector[Json] =
    try Aql.run(aql, bindVars, source(db, javaScript))
    catch { case Aql.AqlError(message) => throw ArangoError(400, 1501, message) }
}

object ArangoDBStandIn {

  def main(args: Array[String]): Unit = {
    val password = sys.props.getOrElse("arangodb.password", "")
    val port = sys.props.getOrElse("arangodb.port", "8529").toInt
    val state = new ArangoState
    val javaScript = new JavaScript(state)
    val expected = "Basic " + Base64.getEncoder.encodeToString(s"root:$password".getBytes(StandardCharsets.UTF_8))
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (exchange: HttpExchange) => {
      val (status, body) =
        if (exchange.getRequestHeaders.getFirst("Authorization") != expected)
          401 -> error(ArangoError(401, 11, "not authorized to execute this request"))
        else try state.synchronized(handle(exchange, state, javaScript))
        catch {
          case e: ArangoError => e.code -> error(e)
          case e: Exception => 500 -> error(ArangoError(500, 4, String.valueOf(e.getMessage)))
        }
      val bytes = body.noSpaces.getBytes(StandardCharsets.UTF_8)
      exchange.getResponseHeaders.add("Content-Type", "application/json; charset=utf-8")
      exchange.sendResponseHeaders(status, bytes.length.toLong)
      exchange.getResponseBody.write(bytes)
      exchange.close()
    })
    server.start()
    println(s"ArangoDB stand-in listening on ${server.getAddress}")
  }

  private def error(e: ArangoError): Json =
    Json.obj("error" -> Json.True, "code" -> e.code.asJson, "errorNum" -> e.errorNum.asJson, "errorMessage" -> e.message.asJson)

  private def ok(code: Int, fields: (String, Json)*): (Int, Json) =
    code -> Json.fromFields(fields ++ List("error" -> Json.False, "code" -> code.asJson))

  private def collectionInfo(name: String, collection: Collection): List[(String, Json)] = List(
    "id" -> name.asJson, "name" -> name.asJson, "globallyUniqueId" -> name.asJson, "isSystem" -> Json.False,
    "status" -> 3.asJson, "type" -> (if (collection.edge) 3 else 2).asJson)

  private def handle(exchange: HttpExchange, state: ArangoState, javaScript: JavaScript): (Int, Json) = {
    val rawPath = exchange.getRequestURI.getRawPath
    val (db, path) = "^/_db/([^/]+)(/.*)$".r.findFirstMatchIn(rawPath)
      .fold(("_system", rawPath))(m => (URLDecoder.decode(m.group(1), "UTF-8"), m.group(2)))
    val segments = path.split('/').filter(_.nonEmpty).map(URLDecoder.decode(_, "UTF-8")).toList
    val text = new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8)
    lazy val json = if (text.trim.isEmpty) Json.Null else parse(text).getOrElse(throw ArangoError(400, 600, "invalid JSON"))
    (exchange.getRequestMethod, segments) match {
      case ("GET", List("_api", "version")) =>
        200 -> Json.obj("server" -> "arango".asJson, "version" -> "3.6.4".asJson, "license" -> "community".asJson)
      // Any path under /_api/database gives the list of all databases here. ArangoDB answers
      // /_api/database/current and /_api/database/user with other results.
      case ("GET", "_api" :: "database" :: _) => ok(200, "result" -> state.databases.keys.toList.sorted.asJson)
      case ("POST", List("_api", "database")) =>
        state.createDatabase(json.hcursor.get[String]("name").getOrElse(""))
        ok(201, "result" -> Json.True)
      case ("DELETE", List("_api", "database", name)) =>
        state.dropDatabase(name)
        ok(200, "result" -> Json.True)
      case ("GET", List("_api", "collection")) =>
        ok(200, "result" -> Json.fromValues(state.database(db).collections.toList.map { case (n, c) => Json.fromFields(collectionInfo(n, c)) }))
      case ("GET", List("_api", "collection", name, "count")) =>
        val collection = state.collection(db, name)
        ok(200, collectionInfo(name, collection) :+ ("count" -> collection.documents.size.asJson): _*)
      case ("POST", List("_api", "document", name)) =>
        json.asArray match {
          // Query options are ignored, and the status is always 202. ArangoDB answers 201 under
          // waitForSync and includes the new document when returnNew is set.
          case Some(documents) => 202 -> Json.fromValues(documents.map { document =>
            try Json.fromJsonObject(state.insert(db, name, document.asObject.getOrElse(JsonObject.empty)))
            catch { case e: ArangoError => error(e) }
          })
          case None => 202 -> Json.fromJsonObject(state.insert(db, name, json.asObject.getOrElse(JsonObject.empty)))
        }
      case ("POST", List("_api", "cursor")) =>
        val cursor = json.hcursor
        val result = state.query(db, cursor.get[String]("query").getOrElse(""),
          cursor.get[Map[String, Json]]("bindVars").getOrElse(Map.empty), javaScript)
        // Every row comes back in one response, with hasMore false and no cursor id. ArangoDB
        // splits large results into batches and returns a cursor id to fetch the rest.
        ok(201, "result" -> Json.fromValues(result), "hasMore" -> Json.False, "count" -> result.size.asJson, "cached" -> Json.False,
          "extra" -> Json.obj("warnings" -> Json.arr(), "stats" -> Json.obj()))
      case ("POST", List("_api", "transaction")) =>
        val cursor = json.hcursor
        val result = javaScript.transaction(db, cursor.get[String]("action").getOrElse(""), cursor.downField("params").focus.getOrElse(Json.obj()))
        ok(200, "result" -> result)
      case ("POST", List("_admin", "execute")) => 200 -> javaScript.execute(db, text)
      case (method, _) => throw ArangoError(404, 404, s"unknown path $method $path")
    }
  }
}
