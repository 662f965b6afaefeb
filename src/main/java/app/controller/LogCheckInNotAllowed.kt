/*
 * Lazy log message naming the stop name and global id where check-in is refused.
 */
package app.controller

private class LogCheckInNotAllowed(private val stopName: String,
                                   private val globalId: String) : () -> Any {
    override fun invoke() = "CheckIn at stop '$stopName' ($globalId) is not allowed."
}
