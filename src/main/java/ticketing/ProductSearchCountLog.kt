/*
 * Builds a log message with the size of the product search list.
 */
package ticketing

internal class ProductSearchCountLog(private val products: List<Product>) : () -> String {

    override fun invoke() = "list to use for product search count=${products.size}"
}
