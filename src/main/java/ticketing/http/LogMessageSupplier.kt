/*
 * Wraps one fixed string as a lazy message for the app logger.
 */
package ticketing.http

class LogMessageSupplier(private val message: String) : () -> Any {
  override fun invoke(): Any = message
}
