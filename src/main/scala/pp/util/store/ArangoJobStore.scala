package pp.util.store

import com.arangodb.ArangoDB
import pp.util.domain.MetaModel.Collections
import pp.util.domain.exception.PrivacyPerfectException

import scala.jdk.CollectionConverters._

/** The jobs of the current tenant. */
class ArangoJobStore(arangoDB: ArangoDB) {

  /** Status of a job that is still running. */
  val InProgressStatus: String = "In Progress"

  /** The number of jobs of the current tenant that are in progress. */
  def getInProgressJobCount(): Either[PrivacyPerfectException, Long] =
    ArangoSupport.inTenantDatabase(arangoDB) { database =>
      database.query(s"FOR job IN ${Collections.JobCollection} FILTER job.status == @inProgress COLLECT WITH COUNT INTO jobs RETURN jobs",
        Map[String, AnyRef]("inProgress" -> InProgressStatus).asJava, classOf[java.lang.Long])
        .asListRemaining.asScala.headOption.fold(0L)(_.longValue)
    }
}
