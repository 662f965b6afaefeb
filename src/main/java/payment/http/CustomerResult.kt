/*
 * Holds a customer's payment state for kotlinx.serialization, nesting a PayMethod list and an
 * optional PaymentError.
 */
package payment.http

import app.device.DateTime
import kotlinx.serialization.Serializable

/**
 * Only integratedPaymentPossible is non-nullable, so decoding can never leave it null.
 */
@Serializable
data class CustomerResult (
    val status: Status?,
    val statusDate: DateTime?,
    val balance: Double?,
    val paymentMethod: PaymentMethod?,
    val paymentMethodLabel: String?,
    val customerId: String?,
    val pairingKey: String?,
    val paymethods: List<PayMethod>?,
    val integratedPaymentPossible: Boolean,
    val error: PaymentError?,
)
