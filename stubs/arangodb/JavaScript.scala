/*
 * Part of the ArangoDB stand-in (see ArangoDBStandIn.scala): server-side JavaScript on Nashorn. A prelude gives
 * `require('internal')` with `db` (a property per collection, `_createDatabase`, `_useDatabase`, `_create`,
 * `_createEdgeCollection`, `_collection`, `_query`) and `log`, and `require('@arangodb/aql/functions')` with
 * `register`. Values cross between JavaScript and Scala as JSON text. A script or transaction that throws leaves
 * the data as it was.
 */
package stubs.arangodb

import io.circe.parser.parse
import io.circe.syntax._
import io.circe.{Json, JsonObject}
import javax.script.Invocable
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

final class JavaScript(state: ArangoState) {

  private val engine = new NashornScriptEngineFactory().getScriptEngine("--language=es5")
  private val native = new JavaScript.Native(state, this)
  engine.put("__native", native)
  engine.eval(JavaScript.Prelude)

  private def invoke(function: String, db: String, args: AnyRef*): Json = {
    val previous = native.current
    val snapshot = state.databases
    native.current = db
    try parse(engine.asInstanceOf[Invocable].invokeFunction(function, args: _*).toString).getOrElse(Json.Null)
    catch {
      case e: Throwable =>
        state.databases = snapshot
        throw Iterator.iterate[Throwable](e)(_.getCause).takeWhile(_ != null).collectFirst { case a: ArangoError => a }
          .getOrElse(ArangoError(500, 1650, String.valueOf(e.getMessage)))
    } finally native.current = previous
  }

  /** Runs a script on the server; the answer is its value. */
  def execute(db: String, script: String): Json = invoke("__execute", db, script)

  /** Runs a transaction's action with its parameters; all or nothing. */
  def transaction(db: String, action: String, params: Json): Json = invoke("__transaction", db, action, params.noSpaces)

  /** Calls a registered user function. */
  def callFunction(db: String, code: String, args: List[Json]): Json = invoke("__callFunction", db, code, Json.fromValues(args).noSpaces)
}

object JavaScript {

  /** The calls the prelude makes into the server; JSON text in and out. */
  final class Native(state: ArangoState, javaScript: JavaScript) {
    var current: String = "_system"

    private def obj(json: String): JsonObject = parse(json).toOption.flatMap(_.asObject).getOrElse(JsonObject.empty)

    /**
     * Creates the database whichever database is current, whereas ArangoDB allows
     * `_createDatabase` only from within `_system`.
     */
    def createDatabase(name: String): Unit = state.createDatabase(name)
    def useDatabase(name: String): Unit = { state.database(name); current = name }
    def createCollection(name: String, edge: Boolean): Unit = state.createCollection(current, name, edge)
    def collections(): String = state.database(current).collections.keys.toList.asJson.noSpaces
    def hasCollection(name: String): Boolean = state.database(current).collections.contains(name)
    def registerFunction(name: String, code: String): Unit = state.registerFunction(current, name, code)
    def save(name: String, document: String): String =
      parse(document).toOption.flatMap(_.asArray) match {
        case Some(documents) => documents.map(d => state.insert(current, name, d.asObject.getOrElse(JsonObject.empty))).asJson.noSpaces
        case None => state.insert(current, name, obj(document)).asJson.noSpaces
      }
    def update(name: String, selector: String, data: String, options: String): String =
      state.update(current, name, obj(selector), obj(data), obj(options)("ignoreRevs").flatMap(_.asBoolean).getOrElse(true)).asJson.noSpaces
    def remove(name: String, selector: String): String = state.remove(current, name, obj(selector)).asJson.noSpaces
    def document(name: String, selector: String): String = state.document(current, name, obj(selector)).asJson.noSpaces
    def exists(name: String, selector: String): Boolean =
      obj(selector)("_key").flatMap(_.asString).exists(state.collection(current, name).documents.contains)
    def count(name: String): Int = state.collection(current, name).documents.size
    def query(aql: String, bindVars: String): String =
      Json.fromValues(state.query(current, aql, obj(bindVars).toMap, javaScript)).noSpaces
    /**
     * Log lines go to this process's standard output, unlike ArangoDB, which writes them to its
     * server log.
     */
    def log(level: String, message: String): Unit = println(s"[$level] $message")
  }

  /**
   * The prelude offers far less than ArangoDB. `require` knows only three modules and throws for
   * any other. `_query` answers an object whose only method is `toArray`, whereas ArangoDB's
   * cursor also has `hasNext`, `next` and `count`.
   */
  val Prelude: String =
    """
      |var db = {
      |  _createDatabase: function (name) { __native.createDatabase(String(name)); return true; },
      |  _useDatabase: function (name) { __native.useDatabase(String(name)); __refresh(); return true; },
      |  _create: function (name) { __native.createCollection(String(name), false); __refresh(); return db[name]; },
      |  _createEdgeCollection: function (name) { __native.createCollection(String(name), true); __refresh(); return db[name]; },
      |  _collection: function (name) { return __native.hasCollection(String(name)) ? __collection(String(name)) : null; },
      |  _query: function (query, bindVars) {
      |    var result = JSON.parse(__native.query(String(query), JSON.stringify(bindVars || {})));
      |    return { toArray: function () { return result; } };
      |  }
      |};
      |function __json(value) { return JSON.stringify(value === undefined ? null : value); }
      |function __selector(s) {
      |  if (typeof s === 'string') { return __json({ _key: s.indexOf('/') >= 0 ? s.split('/')[1] : s }); }
      |  return __json(s);
      |}
      |function __collection(name) {
      |  return {
      |    save: function (a, b, c) {
      |      if (arguments.length >= 3 || typeof a === 'string') {
      |        var edge = JSON.parse(__json(c || {}));
      |        edge._from = typeof a === 'string' ? a : a._id;
      |        edge._to = typeof b === 'string' ? b : b._id;
      |        return JSON.parse(__native.save(name, __json(edge)));
      |      }
      |      return JSON.parse(__native.save(name, __json(a)));
      |    },
      |    update: function (s, data, options) { return JSON.parse(__native.update(name, __selector(s), __json(data), __json(options || {}))); },
      |    remove: function (s) { return JSON.parse(__native.remove(name, __selector(s))); },
      |    document: function (s) { return JSON.parse(__native.document(name, __selector(s))); },
      |    exists: function (s) { return __native.exists(name, __selector(s)); },
      |    count: function () { return __native.count(name); }
      |  };
      |}
      |function __refresh() {
      |  Object.keys(db).forEach(function (key) { if (key.charAt(0) !== '_') { delete db[key]; } });
      |  JSON.parse(__native.collections()).forEach(function (name) { db[name] = __collection(name); });
      |}
      |var __modules = {
      |  'internal': { db: db, log: function (level, message) { __native.log(String(level), String(message)); } },
      |  '@arangodb': { db: db },
      |  '@arangodb/aql/functions': { register: function (name, code) { __native.registerFunction(String(name), String(code)); return true; } }
      |};
      |function require(name) {
      |  if (!__modules.hasOwnProperty(name)) { throw new Error('cannot locate module ' + name); }
      |  return __modules[name];
      |}
      |function __result(value) { return value === undefined ? 'null' : __json(value); }
      |function __execute(script) { __refresh(); return __result(eval(String(script))); }
      |function __transaction(action, params) { __refresh(); var f = eval('(' + action + ')'); return __result(f(JSON.parse(params))); }
      |function __callFunction(code, args) { var f = eval('(' + code + ')'); return __result(f.apply(null, JSON.parse(args))); }
      |""".stripMargin
}
