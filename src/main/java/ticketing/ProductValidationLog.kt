/*
 * Builds a log message with the validation result's toString during validation.
 */
package ticketing

internal class ProductValidationLog(private val result: ProductOptionValidationResult) : () -> String {

    override fun invoke() = "Product During Validation isPurchasable: $result"
}
