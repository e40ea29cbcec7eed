/*
 * Provisions a tenant's database. A JavaScript template resource gets its placeholders replaced
 * with the database name, collection lists, country documents and root organisation. The resulting
 * script is then posted to the ArangoDB server. The steps are chained through `Either`, so the
 * first `Left` stops the chain and is returned. On success, the result is the server's response
 * body.
 */
package pp.util.provision.environment

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.charset.StandardCharsets
import java.util.{Base64, UUID}

import io.circe.Json
import io.circe.syntax._
import pp.util.PPConfig
import pp.util.domain.MetaModel.{Collections, DBPrefix}
import pp.util.domain.TenantModel.Tenant

import scala.io.Source
import scala.util.{Try, Using}

/** Sets up the database of a tenant by running the provisioning script on the ArangoDB server. */
object Database {

  /** The version of the provisioning script. */
  val ScriptVersion: Double = 1.0

  /** Creates the tenant's database with its collections, AQL functions, countries and root organisation. */
  def setUp(tenant: Tenant): Either[Throwable, String] =
    // `execute` runs only when the script could be built.
    getScriptForTenant(tenant, ScriptVersion).flatMap(execute)

  private def resource(name: String): Either[Throwable, String] =
    // `Using` closes the source; a missing or unreadable resource becomes a `Left`.
    Using(Source.fromResource(name, getClass.getClassLoader))(_.mkString).toEither

  private def getScriptForTenant(tenant: Tenant, version: Double): Either[Throwable, String] =
    for {
      template <- resource("provision/database.js")
      countries <- resource("provision/countries.tsv")
    } yield {
      // Each non-empty line must hold exactly a code and a name separated by one tab. Another
      // shape throws a `MatchError` out of `setUp` instead of returning a `Left`.
      val countryDocuments = countries.linesIterator.filter(_.nonEmpty).map(_.split('\t')).map { case Array(code, name) =>
        Json.obj("_key" -> code.asJson, "id" -> code.asJson, "name" -> name.asJson)
      }.toList
      // A name-based UUID of the tenant id, so provisioning the same tenant twice yields the same
      // root organisation key.
      val rootOrganisationId = UUID.nameUUIDFromBytes(tenant.id.toString.getBytes(StandardCharsets.UTF_8)).toString
      // The root organisation takes the legal entity name, or the tenant name when that is blank.
      val rootOrganisation = Json.obj(
        "_key" -> rootOrganisationId.asJson,
        "id" -> rootOrganisationId.asJson,
        "name" -> (if (tenant.legalEntityName.trim.nonEmpty) tenant.legalEntityName else tenant.name).asJson,
        "orgType" -> "legalentity".asJson,
        "isInternal" -> true.asJson,
        "isRootOrg" -> true.asJson,
        "_deleted" -> false.asJson)
      // `replace` swaps every occurrence of each placeholder for plain text, with JSON inserted in
      // compact form. A version of 1.0 is written as "1.0".
      template
        .replace("${DBNAME}", DBPrefix + tenant.id.toString)
        .replace("${DOCUMENT_COLLECTIONS}", Collections.DocumentCollections.asJson.noSpaces)
        .replace("${EDGE_COLLECTIONS}", Collections.Relations.asJson.noSpaces)
        .replace("${COUNTRY_COLLECTION}", Collections.CountryCollection)
        .replace("${COUNTRIES}", Json.fromValues(countryDocuments).noSpaces)
        .replace("${ORGANISATION_COLLECTION}", Collections.OrganisationCollection)
        .replace("${ROOT_ORGANISATION}", rootOrganisation.noSpaces)
        .replace("${VERSION}", version.toString)
    }

  /** Runs the script on the server (`POST /_admin/execute`) as the configured user. */
  private def execute(script: String): Either[Throwable, String] = Try {
    // The Basic authentication value is the Base64 form of "user:password".
    val credentials = Base64.getEncoder.encodeToString(s"${PPConfig.userName}:${PPConfig.password}".getBytes(StandardCharsets.UTF_8))
    // The script runs in the `_system` database; the tenant database's name reaches the script
    // through the ${DBNAME} placeholder.
    val request = HttpRequest.newBuilder(URI.create(s"http://${PPConfig.databaseHost}:${PPConfig.databasePort}/_db/_system/_admin/execute"))
      .header("Authorization", s"Basic $credentials")
      .POST(HttpRequest.BodyPublishers.ofString(script))
      .build()
    val response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString())
    // Any status outside 200–299 becomes a `Left` carrying the status and the body, through the
    // surrounding `Try`.
    if (response.statusCode() / 100 != 2) throw new IllegalStateException(s"Provisioning failed (${response.statusCode()}): ${response.body()}")
    response.body()
  }.toEither
}
