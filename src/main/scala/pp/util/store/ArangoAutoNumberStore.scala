/*
 * Hands out the next number of an entity type's counter in the database of the current request's
 * tenant. getNext runs one JavaScript transaction that either creates the counter document, keyed
 * by the type's name, or raises its count. The count is then checked and wrapped, together with
 * the type's prefix, into an AutoNumber. The tenant comes from the AuthInfo of the thread, so
 * without it the result is a Left.
 */
package pp.util.store

import com.arangodb.ArangoDB
import com.arangodb.model.TransactionOptions
import eu.timepit.refined.collection.NonEmpty
import eu.timepit.refined.numeric.Positive
import eu.timepit.refined.refineV
import pp.util.domain.AutoNumberModel.{AutoNumber, AutoNumberId, EntityType}
import pp.util.domain.MetaModel.Collections
import pp.util.domain.exception.PrivacyPerfectException
import pp.util.domain.exception.PrivacyPerfectException.DatabaseException

import scala.jdk.CollectionConverters._

/** Per-tenant counters that number the entities of a type: REQ-1, REQ-2, … */
class ArangoAutoNumberStore(arangoDB: ArangoDB) {

  /** Reads, increments and saves the counter in one transaction; a new counter starts at 1. */
  private val nextNumberAction: String =
    // First call saves count 1 and returns 1; a counter holding 4 is updated to 5 and 5 is
    // returned; the stored prefix is set only on creation.
    s"""function (params) {
       |var db = require('internal').db;
       |var numbers = db._collection('${Collections.AutoNumberCollection}');
       |if (!numbers.exists(params.key)) {
       |numbers.save({_key: params.key, entityType: params.entityType, prefix: params.prefix, count: 1});
       |return 1;
       |}
       |var count = numbers.document(params.key).count + 1;
       |numbers.update(params.key, {count: count});
       |return count;
       |}""".stripMargin

  def getNext(entityType: EntityType.Value): Either[PrivacyPerfectException, AutoNumber] =
    ArangoSupport.inTenantDatabase(arangoDB) { database =>
      val params = Map("key" -> entityType.toString, "entityType" -> entityType.toString, "prefix" -> entityType.prefix)
      // The collection must be listed as a write collection because the script saves and updates
      // in it.
      database.transaction(nextNumberAction, classOf[java.lang.Long],
        new TransactionOptions().params(params.asJava).writeCollections(Collections.AutoNumberCollection)).longValue
    }.flatMap { count =>
      (for {
        // An empty prefix or a count that is not positive becomes a DatabaseException carrying the
        // refinement's message instead of an AutoNumber.
        prefix <- refineV[NonEmpty](entityType.prefix)
        number <- refineV[Positive](count)
      } yield AutoNumber(AutoNumberId(entityType), prefix, number)).left.map(new DatabaseException(_))
    }
}
