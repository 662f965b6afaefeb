/*
 * Supplies a fixed log message marking entry into adding to the shopping cart.
 */
package ticketing

internal object AddToShoppingCartLog : () -> String {

    override fun invoke() = "addToShoppingCart"
}
