/*
 * Lazy log message supplier recording a getCurrentTicket() call.
 */
package app.controller

private object LogGetCurrentTicket : () -> Any {
    override fun invoke() = "getCurrentTicket()"
}
