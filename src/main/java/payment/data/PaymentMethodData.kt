/*
 * Serializable payment-method details in which every field is nullable and has no default, so each
 * must be given.
 */
package payment.data

import kotlinx.serialization.Serializable

@Serializable
data class PaymentMethodData(
    val paymentMethod: PaymentMethod?,
    val holder: String?,
    val sepa: String?,
    val iban: String?,
    val bank: String?,
    val agreementId: String?,
    val payerId: String?,
    val secureElement: String?
)
