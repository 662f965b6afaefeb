/*
 * Builds a log message with the product's string form after validation.
 */
package ticketing

internal class ProductAfterValidationLog(private val product: Product) : () -> String {

    override fun invoke() = "Product After Validation: ${this.product}"
}
