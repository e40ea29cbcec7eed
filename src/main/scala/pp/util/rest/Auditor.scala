/*
 * Declares the single call routes use to report what a user did, plus a variant that ignores every
 * call. The method returns Unit, so nothing about the outcome of recording reaches the caller.
 */
package pp.util.rest

import pp.util.authorization.UserContext

/** Records what a user did through a route. */
trait Auditor {
  def processMessage(userContext: UserContext,
                     tenantName: String,
                     action: Option[String],
                     category: Option[String],
                     path: String,
                     method: String,
                     body: Option[String],
                     requestId: Option[String]): Unit
}

/** An auditor that records nothing. */
object NoopAuditor extends Auditor {
  /**
   * Discards all arguments and returns at once.
   */
  override def processMessage(userContext: UserContext, tenantName: String, action: Option[String], category: Option[String],
                              path: String, method: String, body: Option[String], requestId: Option[String]): Unit = ()
}
