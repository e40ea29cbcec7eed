package pp.util.domain.exception

/** The failures the library reports to its callers. */
sealed abstract class PrivacyPerfectException(message: String, cause: Throwable = null) extends Exception(message, cause)

object PrivacyPerfectException {

  /** The document asked for does not exist. */
  final class ObjectNotFoundException(message: String, cause: Throwable = null) extends PrivacyPerfectException(message, cause)

  /** The document changed since it was read. */
  final class RevisionConflictException(message: String, cause: Throwable = null) extends PrivacyPerfectException(message, cause)

  /** A condition that the operation needs does not hold. */
  final class PreConditionException(message: String) extends PrivacyPerfectException(message)

  /** A transaction plan that cannot run as written. */
  final class InvalidTransactionException(message: String) extends PrivacyPerfectException(message)

  /** Any other failure of the database. */
  final class DatabaseException(message: String, cause: Throwable = null) extends PrivacyPerfectException(message, cause)
}
