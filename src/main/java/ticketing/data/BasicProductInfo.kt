/*
 * Serializable pair naming a product by its id and its tariff.
 */
package ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class BasicProductInfo (
    val productId: String,
    val tariff: String
)
