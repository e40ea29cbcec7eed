package pp.util.rest.directives

import java.util.UUID

import akka.http.scaladsl.model.headers.{ModeledCustomHeader, ModeledCustomHeaderCompanion}
import akka.http.scaladsl.server.Directive0
import akka.http.scaladsl.server.Directives._
import org.slf4j.{LoggerFactory, MDC}

import scala.util.Try

/** The id of each request: taken from its header or made new, kept on the thread and in the log. */
object RequestContextDirective {

  private val log = LoggerFactory.getLogger(getClass)

  /** Key of the request id in the logging MDC. */
  val RequestIdKey: String = "requestId"

  final class RequestIdHeader(id: String) extends ModeledCustomHeader[RequestIdHeader] {
    override def companion: ModeledCustomHeaderCompanion[RequestIdHeader] = RequestIdHeader
    override def value(): String = id
    override def renderInRequests(): Boolean = true
    override def renderInResponses(): Boolean = true
  }

  object RequestIdHeader extends ModeledCustomHeaderCompanion[RequestIdHeader] {
    override val name: String = "X-Request-Id"
    override def parse(value: String): Try[RequestIdHeader] = Try(new RequestIdHeader(value))
  }

  final case class RequestInfo(requestId: String)

  object RequestInfo {
    private val localRequestInfo = new ThreadLocal[Option[RequestInfo]] {
      override def initialValue(): Option[RequestInfo] = None
    }

    def setLocalRequestInfo(requestInfo: RequestInfo): Unit = {
      localRequestInfo.set(Some(requestInfo))
      MDC.put(RequestIdKey, requestInfo.requestId)
    }

    def getLocalRequestInfo: Option[RequestInfo] = localRequestInfo.get()
  }

  /** Takes the request id from the request's header, or makes one, and keeps it on the thread. */
  def determineRequestId: Directive0 =
    optionalHeaderValueByName(RequestIdHeader.name).flatMap { maybeId =>
      RequestInfo.setLocalRequestInfo(RequestInfo(maybeId.getOrElse(UUID.randomUUID().toString)))
      log.debug("Request id determined")
      pass
    }

  /** Puts the request id of the thread on the response. */
  def appendRequestId: Directive0 =
    RequestInfo.getLocalRequestInfo match {
      case Some(requestInfo) =>
        log.debug("Request id added to the response")
        respondWithHeader(new RequestIdHeader(requestInfo.requestId))
      case None => pass
    }
}
