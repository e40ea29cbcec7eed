package pp.util.store

import com.arangodb.ArangoDB
import pp.util.domain.MetaModel.{Collections, DBPrefix}
import pp.util.domain.exception.PrivacyPerfectException
import pp.util.domain.exception.PrivacyPerfectException.DatabaseException
import pp.util.rest.directives.XHeaderAuthDirectives.AuthInfo

import scala.jdk.CollectionConverters._
import scala.util.Try

/** The jobs of the current tenant. */
class ArangoJobStore(arangoDB: ArangoDB) {

  /** Status of a job that has finished its work. */
  val CompletedStatus: String = "Completed"

  /** The number of jobs of the current tenant that have not completed. */
  def getInProgressJobCount(): Either[PrivacyPerfectException, Long] =
    AuthInfo.getLocalAuthInfo.toRight(new DatabaseException("No tenant for this request")).flatMap { authInfo =>
      Try {
        arangoDB.db(DBPrefix + authInfo.tenantId.toString)
          .query(s"FOR job IN ${Collections.JobCollection} FILTER job.status != @completed COLLECT WITH COUNT INTO jobs RETURN jobs",
            Map[String, AnyRef]("completed" -> CompletedStatus).asJava, classOf[java.lang.Long])
          .asListRemaining.asScala.headOption.fold(0L)(_.longValue)
      }.toEither.left.map(ArangoSupport.toPrivacyPerfectException)
    }
}
