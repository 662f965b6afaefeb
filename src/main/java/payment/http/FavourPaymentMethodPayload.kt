/*
 * Serializable request body that identifies a customer's stored payment method, its provider and
 * the user, for marking as favoured.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable
data class FavourPaymentMethodPayload(
    private val customerId: String,
    private val paymentMethod: PaymentMethod,
    private val paymethodId: String,
    private val providerName: String,
    private val userId: Long
)
