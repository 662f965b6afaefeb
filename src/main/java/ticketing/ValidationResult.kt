package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Class used to communicate validation result
 * @property [product] the validated product
 * @property [isPurchasable] whether the product can be purchased
 */
@Serializable
@SerialName("net.example.ticketing.ValidationResult")
data class ValidationResult(
    val product: Product,
    val isPurchasable: Boolean
)
