/*
 * Serializable result of a tokenize call, holding outcome flags and a redirect URL.
 */
package app.payment

import kotlinx.serialization.Serializable

@Serializable()
data class TokenizeResponse(
    val unknownPaymentProvider: Boolean,
    val redirectUrl: String,
    val requiresDob: Boolean,
    val success: Boolean,
)
