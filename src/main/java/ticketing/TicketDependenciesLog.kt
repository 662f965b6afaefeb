/*
 * Supplies a fixed log message saying the product has ticket dependencies.
 */
package ticketing

internal object TicketDependenciesLog : () -> String {

    override fun invoke() = "Product has ticket dependencies"
}
