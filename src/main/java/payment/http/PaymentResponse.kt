/*
 * Serializable payment outcome that implements BaseResponse.
 */
package payment.http

import kotlinx.serialization.Serializable

@Serializable()
data class PaymentResponse(
    val success: Boolean?,
    private val error: PaymentError?
): BaseResponse {
    /**
     * Exposes the private error through BaseResponse's shared status property.
     */
    override val status: PaymentError?
        get() = error
}
