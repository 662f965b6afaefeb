/*
 * Supplies a fixed log message saying no dependency is active or in the cart.
 */
package ticketing

internal object NoDependencyLog : () -> String {

    override fun invoke() = "User does not have dependency active or in the shoppingcart"
}
