package pp.util.rest

import akka.http.scaladsl.model.HttpEntity
import akka.http.scaladsl.server.Directive0
import akka.http.scaladsl.server.Directives._
import io.circe.{Json, JsonObject}
import io.circe.parser.parse
import spray.json.{JsArray, JsBoolean, JsNull, JsNumber, JsObject, JsString, JsValue, PrettyPrinter}

import scala.collection.immutable.TreeMap

/** Response filters on JSON bodies. */
trait FilterFields {

  private def mapJsonEntity(transform: Json => String): Directive0 = mapResponseEntity {
    case strict: HttpEntity.Strict =>
      parse(strict.data.utf8String).fold(_ => strict, json => HttpEntity.Strict(strict.contentType, akka.util.ByteString(transform(json))))
    case entity => entity
  }

  private def eachObject(json: Json)(transform: JsonObject => JsonObject): Json =
    json.arrayOrObject(json, values => Json.fromValues(values.map(_.mapObject(transform))), obj => Json.fromJsonObject(transform(obj)))

  /** Leaves the fields out of the body's object, or out of each object of its array. */
  def filterFields(fields: List[String]): Directive0 =
    mapJsonEntity(json => eachObject(json)(obj => obj.filterKeys(key => !fields.contains(key))).noSpaces)

  private def pathOf(jsonPath: String): List[String] = jsonPath.stripPrefix("$").split('.').filter(_.nonEmpty).toList

  private def valueAt(json: Json, path: List[String]): Option[Json] =
    path.foldLeft(Option(json))((current, key) => current.flatMap(_.asObject).flatMap(_(key)))

  private def replaceAt(obj: JsonObject, path: List[String], replacement: Json): JsonObject = path match {
    case key :: Nil  => if (obj.contains(key)) obj.add(key, replacement) else obj
    case key :: rest => obj(key).flatMap(_.asObject).fold(obj)(inner => obj.add(key, Json.fromJsonObject(replaceAt(inner, rest, replacement))))
    case Nil         => obj
  }

  private def toSpray(json: Json): JsValue = json.fold(
    JsNull, JsBoolean(_), number => JsNumber(number.toBigDecimal.getOrElse(BigDecimal(number.toDouble))), JsString(_),
    values => JsArray(values.map(toSpray)), obj => JsObject(TreeMap(obj.toList.map { case (k, v) => k -> toSpray(v) }: _*)))

  /**
   * In the body's object, or in each object of its array, whose conditional field is true (every one when there is
   * none), replaces the values at the JSON paths by the text; the result is printed with its keys sorted.
   */
  def maskFieldsConditionally(conditionalField: Option[String], jsonPaths: Seq[String], replaceText: String): Directive0 =
    mapJsonEntity { json =>
      val masked = eachObject(json) { obj =>
        val applies = conditionalField.forall(field => valueAt(Json.fromJsonObject(obj), pathOf(field)).contains(Json.True))
        if (applies) jsonPaths.foldLeft(obj)((current, path) => replaceAt(current, pathOf(path), Json.fromString(replaceText)))
        else obj
      }
      PrettyPrinter(toSpray(masked))
    }
}
