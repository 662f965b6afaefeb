/*
 * Supplies an empty log message, which the modules pair with a logged throwable.
 */
package ticketing.http

object EmptyStringSupplier : () -> Any {
  override fun invoke(): Any = ""
}
