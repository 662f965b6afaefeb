/*
 * Models the decoded reply to a payment info request for kotlinx.serialization: an optional
 * address, a list of per-provider payment entries, optional agreement terms and an error required
 * by ApiResponse. Each property maps to a capitalised JSON key through @SerialName, and each
 * nested class gets its own dotted serial name. Properties with defaults may be missing from the
 * input, while required ones without defaults make decoding fail when absent.
 */
package app.payment3

import app.device.DateTime
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse

/**
 * Every top-level property defaults to null, so an error-only reply or an empty object still
 * decodes.
 */
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response")
data class PaymentInfoResponse (
    @SerialName("Address") val address      : Address? = null,
    @SerialName("AllCustomerResults") val allCustomerResults: List<PaymentInfo>? = null,
    @SerialName("PaymentAgreementInfo") val paymentAgreementInfo: PaymentAgreementInfo? = null,
    @SerialName("Error") override val error : ResponseError? = null
) : ApiResponse {

    /**
     * Prints under the name "Response" instead of the class name, listing the four properties in
     * declaration order.
     */
    override fun toString(): String =
        "Response(address=$address, allCustomerResults=$allCustomerResults, " +
            "paymentAgreementInfo=$paymentAgreementInfo, error=$error)"

    /**
     * None of these three properties has a default, so each key must be present. CustomerResult is
     * nullable, so an explicit null is accepted, but an omitted key is not.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response.PaymentInfo")
    data class PaymentInfo (
        @SerialName("PaymentProvider") val paymentProvider: String,
        @SerialName("Active") val isActive: Boolean,
        @SerialName("CustomerResult") val customerResult: CustomerResult?
    ) {
        /**
         * Status, StatusDate, Balance and PaymentMethod are required. The string fields fall back
         * to an empty string and Paymethods to an empty list when missing.
         */
        @Serializable
        @SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response.PaymentInfo.CustomerResult")
        data class CustomerResult(@SerialName("Status") val status: Int, @SerialName("StatusDate") val statusDate: DateTime, @SerialName("Balance") val balance: Double,
                                  @SerialName("PaymentMethod") val paymentMethod: Int, @SerialName("PaymentMethodLabel") val paymentMethodLabel: String = "",
                                  @SerialName("CustomerId") val customerId: String = "", @SerialName("PairingKey") val pairingKey: String = "",
                                  @SerialName("Paymethods") val paymethods: List<Paymethod> = listOf()
        ){}

        /**
         * No property has a default, so every element of Paymethods must carry all six keys.
         */
        @Serializable
        @SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response.PaymentInfo.Paymethod")
        data class Paymethod(@SerialName("PaymethodId") val paymentMethodId: String, @SerialName("IsSettlement") val isSettlement: Boolean,
                             @SerialName("IsFavorite") val isFavorite: Boolean, @SerialName("PaymethodLabel") val paymethodLabel: String,
                             @SerialName("Status") val status: Int, @SerialName("PaymentMethod") val paymentMethod: Int){}
    }

    /**
     * All fields are nullable and default to null, so any subset of the address may arrive.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response.Address")
    data class Address (
        @SerialName("FirstName") val firstName : String? = null,
        @SerialName("LastName") val lastName : String? = null,
        @SerialName("Gender") val gender : String? = null,
        @SerialName("StreetAddress") val streetAddress : String? = null,
        @SerialName("CountryCode") val countryCode  : String? = null,
        @SerialName("PostalCode") val postalCode : String? = null,
        @SerialName("Locality") val locality : String? = null,
        @SerialName("Dob") val dob: DateTime? = null,
        @SerialName("Email") val email: String? = null
    )

    /**
     * ConfirmedOn and ValidUntil have no default, so both keys must appear even when null. The
     * others fall back to an empty string, 0.0, 0 or false.
     */
    @Serializable
    @SerialName("net.belteria.ticketing.http.model.shop.PaymentInfoRequest.Response.PaymentAgreementInfo")
    data class PaymentAgreementInfo(
        @SerialName("PayerEmail") val payerEmail: String = "",
        @SerialName("ConfirmedOn") val confirmedOn: DateTime?,
        @SerialName("ValidUntil") val validUntil: DateTime?,
        @SerialName("CreditLimit") val creditLimit: Double = 0.0,
        @SerialName("CreditUsed") val creditUsed: Double = 0.0,
        @SerialName("CreditPeriod") val creditPeriod: Int = 0,
        @SerialName("Active") val isActive: Boolean = false) {

    }
}
