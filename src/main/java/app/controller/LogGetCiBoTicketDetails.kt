/*
 * Lazy log message recording getCiBoTicketDetails with the ticket id.
 */
package app.controller

private class LogGetCiBoTicketDetails(private val ticketId: Long) : () -> Any {
    override fun invoke() = "getCiBoTicketDetails($ticketId)"
}
