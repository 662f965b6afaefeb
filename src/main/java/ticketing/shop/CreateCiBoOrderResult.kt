/*
 * Serializable holder for an optional order id and an optional redirect URL.
 */
package ticketing.shop

import kotlinx.serialization.Serializable

@Serializable
data class CreateCiBoOrderResult(
    val orderId: String?,
    val redirectUrl: String?
)
