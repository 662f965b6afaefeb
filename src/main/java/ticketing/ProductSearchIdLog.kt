/*
 * Builds a log message naming the product id being searched for.
 */
package ticketing

internal class ProductSearchIdLog(private val id: String) : () -> String {

    override fun invoke() = "Try to find product with id= $id"
}
