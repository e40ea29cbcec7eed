package pp.util.rest.directives

import java.time.{Clock, ZoneId}

import akka.http.scaladsl.model.{HttpEntity, MediaTypes}
import akka.http.scaladsl.server.{AuthorizationFailedRejection, Directive1}
import akka.http.scaladsl.server.Directives._
import io.circe.generic.semiauto.{deriveDecoder, deriveEncoder}
import io.circe.parser.decode
import io.circe.syntax._
import io.circe.{Decoder, Encoder}
import pdi.jwt.{JwtAlgorithm, JwtCirce, JwtClaim}
import pp.util.PPConfig
import pp.util.authorization.Authorization.{Operation, Role, Roles, Single}
import pp.util.authorization.{Authorization, OrganisationContext, UserContext}
import pp.util.domain.Common.TenantId
import pp.util.rest.Auditor
import pp.util.rest.directives.RequestContextDirective.RequestInfo
import pp.util.store.Implicits._

import scala.concurrent.duration._
import scala.util.Try

/** Routes guarded by the signed user context header, with an audit message for each accepted request. */
trait XHeaderAuthDirectives {
  import XHeaderAuthDirectives._

  def sharedSecret: String

  implicit def auditor: Auditor

  /** The user context of the auth header when it is signed with the shared secret and not expired. */
  def userContextFromHeader: Directive1[UserContext] =
    optionalHeaderValueByName(PPConfig.authHeaderName).flatMap {
      _.flatMap(header2userContext(_, sharedSecret)) match {
        case Some(userContext) => provide(userContext)
        case None              => reject(AuthorizationFailedRejection)
      }
    }

  /** A POST by a user whose roles satisfy the operation; the request is audited once accepted. */
  def postWithRole(operation: Operation, action: String, category: String): Directive1[UserContext] =
    post & userContextFromHeader.flatMap { userContext =>
      val roles = userContext.fineGrainedRoles.flatMap(role => Roles.values.find(_.toString == role))
      authorize(Authorization.verify(roles, operation)).tflatMap { _ =>
        // Taken before the body is read: the route goes on on another thread once it is.
        val requestInfo = RequestInfo.getLocalRequestInfo
        (toStrictEntity(5.seconds) & extractRequest).flatMap { request =>
          requestInfo.foreach(RequestInfo.setLocalRequestInfo)
          AuthInfo.setLocalAuthInfo(AuthInfo(userContext.tenantId, userContext))
          val body = Some(request.entity).collect {
            case entity: HttpEntity.Strict if entity.contentType.mediaType == MediaTypes.`application/json` => entity.data.utf8String
          }
          auditor.processMessage(userContext, userContext.tenantName, Some(action), Some(category),
            request.uri.path.toString.stripPrefix("/"), request.method.value, body, requestInfo.map(_.requestId))
          provide(userContext)
        }
      }
    }
}

object XHeaderAuthDirectives {

  /** The tenant and user of the request that the current thread handles. */
  final case class AuthInfo(tenantId: TenantId, userContext: UserContext)

  object AuthInfo {
    private val localAuthInfo = new ThreadLocal[Option[AuthInfo]] {
      override def initialValue(): Option[AuthInfo] = None
    }

    // DummyImplicit keeps this apply apart from the case class one after erasure.
    def apply(tenantId: TenantId)(implicit userContext: UserContext, erasure: DummyImplicit): AuthInfo = new AuthInfo(tenantId, userContext)

    def setLocalAuthInfo(authInfo: AuthInfo): Unit = localAuthInfo.set(Some(authInfo))

    def getLocalAuthInfo: Option[AuthInfo] = localAuthInfo.get()
  }

  def fromRole(role: Role): Operation = Single(role)

  private final case class HeaderPayload(userContext: UserContext, isMFAEnabled: Boolean, isMFAValidated: Boolean)

  private implicit val zoneIdEncoder: Encoder[ZoneId] = Encoder.encodeString.contramap(_.getId)
  private implicit val zoneIdDecoder: Decoder[ZoneId] = Decoder.decodeString.emapTry(id => Try(ZoneId.of(id)))
  private implicit val organisationContextEncoder: Encoder[OrganisationContext] = deriveEncoder
  private implicit val organisationContextDecoder: Decoder[OrganisationContext] = deriveDecoder
  /** The header carries the whole context, session settings included. */
  private implicit val fullUserContextEncoder: Encoder[UserContext] = deriveEncoder
  private implicit val fullUserContextDecoder: Decoder[UserContext] = deriveDecoder
  private implicit val headerPayloadEncoder: Encoder[HeaderPayload] = deriveEncoder
  private implicit val headerPayloadDecoder: Decoder[HeaderPayload] = deriveDecoder

  private implicit val clock: Clock = Clock.systemUTC()

  /** The header value: the user context signed with the shared secret (HS256), expiring after `expires` seconds. */
  def userContext2header(userContext: UserContext, sharedSecret: String, expires: Int, isMFAEnabled: Boolean, isMFAValidated: Boolean): String =
    JwtCirce.encode(
      JwtClaim(HeaderPayload(userContext, isMFAEnabled, isMFAValidated).asJson.noSpaces).issuedNow.expiresIn(expires.toLong),
      sharedSecret, JwtAlgorithm.HS256)

  /** The user context of a header value, when its signature and expiry hold. */
  def header2userContext(header: String, sharedSecret: String): Option[UserContext] =
    JwtCirce.decode(header, sharedSecret, Seq(JwtAlgorithm.HS256)).toOption
      .flatMap(claim => decode[HeaderPayload](claim.content).toOption)
      .map(_.userContext)
}
