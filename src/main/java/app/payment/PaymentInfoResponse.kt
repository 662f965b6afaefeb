/*
 * Holds the answer to a payment info request: address and agreement infos are nullable, while the
 * list of per-provider results must always be present in the JSON.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import payment.data.AddressData
import payment.data.AllCustomerResult
import payment.data.PaymentAgreementInfo

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.PaymentInfo.Response")
data class PaymentInfoResponse(
    val address: AddressData?,
    /** One entry per payment provider of the customer */
    val allCustomerResults: List<AllCustomerResult>,
    val paymentAgreementInfos: List<PaymentAgreementInfo>?,
)
