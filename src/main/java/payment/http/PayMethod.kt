/*
 * Serializable view of one stored payment method; every property is nullable, so JSON nulls decode
 * without failing.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class PayMethod(
    val paymethodId: String?,
    val isSettlement: Boolean?,
    val isFavorite: Boolean?,
    val paymethodLabel: String?,
    val status: Status?,
    val paymentMethod: PaymentMethod?
)
