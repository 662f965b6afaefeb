/*
 * Serializable snapshot of a customer's payment state, balance, identifiers, available pay methods
 * and any error; every field is private, so outside code can only serialize, copy or compare it.
 */
package payment.data

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.http.PaymentError

/**
 * Every property except integratedPaymentPossible accepts null, and that Boolean has no default,
 * so decoding input without it fails.
 */
@Serializable
@SerialName("net.belteria.payment.data.CustomerResult")
data class CustomerResult(
        private val status: Status?,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        private val statusDate: DateTime?,
        private val balance: Double?,
        private val paymentMethod: PaymentMethod?,
        private val paymentMethodLabel: String?,
        private val customerId: String?,
        private val pairingKey: String?,
        private val paymethods: List<PayMethod>?,
        private val integratedPaymentPossible : Boolean,
        private val error: PaymentError?
)
