/*
 * Supplies a fixed log message saying a bonus ticket product was found.
 */
package ticketing

internal object BonusTicketFoundLog : () -> String {

    override fun invoke() = "Found bonus ticket product"
}
