/*
 * Builds a log message with the product's string form before any change.
 */
package ticketing

internal class OriginalProductLog(private val product: Product) : () -> String {

    override fun invoke() = "Original product: $product"
}
