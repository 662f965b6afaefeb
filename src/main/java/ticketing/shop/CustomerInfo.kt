/*
 * Serializable customer record made of three independent, nullable parts: personal and postal
 * details, a payment registration and a payment agreement. Each nested type is a plain data class
 * with its own generated serializer. Each type has an empty companion object, which gives
 * companion extension functions a receiver.
 */
package ticketing.shop

import app.device.DateTime
import kotlinx.serialization.Serializable

/** The customer's address, active payment registration and payment agreement, from the shop's PaymentInfo. */
@Serializable
data class CustomerInfo(
    val address: Address?,
    val paymentInfo: PaymentInfo?,
    val paymentAgreementInfo: PaymentAgreementInfo?,
) {
    /**
     * Every field accepts null, so an address with only some details set still decodes.
     */
    @Serializable
    data class Address(
        val firstName: String?,
        val lastName: String?,
        val gender: String?,
        val streetAddress: String?,
        val countryCode: String?,
        val postalCode: String?,
        val locality: String?,
        val email: String?,
        val dob: DateTime?,
    ) {
        companion object
    }

    @Serializable
    data class PaymentInfo(
        val paymentProvider: String,
        val status: Int,
        val statusDate: DateTime,
        val paymentMethod: Int,
        val paymentMethodLabel: String,
    ) {
        companion object
    }

    /**
     * creditLimit and creditUsed are stored as given; nothing here computes the remaining credit
     * or checks usage against the limit.
     */
    @Serializable
    data class PaymentAgreementInfo(
        val payerEmail: String,
        val confirmedOn: DateTime?,
        val validUntil: DateTime?,
        val creditLimit: Double,
        val creditUsed: Double,
        val creditPeriod: Int,
        val isActive: Boolean,
    ) {
        companion object
    }

    companion object
}
