/*
 * Supplies a fixed log message saying a dependency was found in the cart.
 */
package ticketing

internal object DependencyInCartLog : () -> String {

    override fun invoke() = "Dependency found in shopping cart, will be removed"
}
