/*
 * Supplies a fixed log message saying the product has bonus tickets.
 */
package ticketing

internal object BonusTicketLog : () -> String {

    override fun invoke() = "Product has bonus tickets"
}
