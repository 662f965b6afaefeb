package payment.http

import kotlinx.serialization.Serializable

/**
 * The reply of PaymentInfosV2; a non-null error makes the call fail with the backend's message.
 */
@Serializable
data class CustomerPaymentInfoResponse(
    val address: Address?,
    val allCustomerResults: List<AllCustomerResult>?,
    val paymentAgreementInfos: List<PaymentAgreementInfo>?,
    private val error: PaymentError?,
) : BaseResponse {
    override val status: PaymentError?
        get() = error
}
