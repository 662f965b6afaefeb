/*
 * Serializable pair of flags: unknown payment provider and overall success.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmResponse(
    val unknownPaymentProvider:Boolean,
    val success:Boolean,
)
