/*
 * Serializable response carrying a redirect URL and three boolean flags, none nullable.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTokenizeResponse(
    val unknownPaymentProvider: Boolean,
    val redirectUrl: String,
    val requiresDob: Boolean,
    val success: Boolean
)
