/*
 * Serializable ApiResponse for ValidateGuestOrder, pairing optional payer details (null when
 * absent) with the error field the interface declares.
 */
package app.payment3

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import http.ResponseError
import ticketing.http.ApiResponse

/**
 * Response of a ValidateGuestOrder request.
 */
@Serializable
data class ValidateGuestOrderResponse(
    @SerialName("PayerDetails") val payerDetails: Payer? = null,
    @SerialName("Error") override val error: ResponseError?,
) : ApiResponse {
    /**
     * Uses the short label Response instead of the data-class name.
     */
    override fun toString(): String = "Response(payerDetails=$payerDetails, error=$error)"
}
