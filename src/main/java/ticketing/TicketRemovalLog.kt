/*
 * Supplies a fixed log message saying the ticket being removed has dependencies.
 */
package ticketing

internal object TicketRemovalLog : () -> String {

    override fun invoke() = "Ticket to remove has dependencies"
}
