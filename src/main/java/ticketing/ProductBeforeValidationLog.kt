/*
 * Builds a log message with the product's string form before validation.
 */
package ticketing

internal class ProductBeforeValidationLog(private val product: Product) : () -> String {

    override fun invoke() = "Product Before Validation: ${this.product}"
}
