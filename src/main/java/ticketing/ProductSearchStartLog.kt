/*
 * Builds a log message naming the product id at the start of a search.
 */
package ticketing

internal class ProductSearchStartLog(private val id: String) : () -> String {

    override fun invoke() = "Try to find product with id= $id"
}
