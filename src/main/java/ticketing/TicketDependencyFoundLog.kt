/*
 * Supplies a fixed log message saying a ticket dependency product was found.
 */
package ticketing

internal object TicketDependencyFoundLog : () -> String {

    override fun invoke() = "Found ticket dependency product"
}
