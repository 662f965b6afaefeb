/*
 * Serializable description of one payment method, as listed in CustomerResult.paymethods.
 */
package payment.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property accepts null values and is private.
 */
@Serializable
@SerialName("net.belteria.payment.data.PayMethod")
data class PayMethod(
        private val paymethodId: String?,
        private val isSettlement: Boolean?,
        private val isFavorite: Boolean?,
        private val paymethodLabel: String?,
        private val status: Status?,
        private val paymentMethod: PaymentMethod?
)
