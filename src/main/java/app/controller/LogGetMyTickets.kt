/*
 * Lazy log message recording getMyTickets with the user id.
 */
package app.controller

private class LogGetMyTickets(private val userId: Long) : () -> Any {
    override fun invoke() = "getMyTickets($userId)"
}
