/*
 * Models the reply to a CiBo order request: the created order id, an optional redirect URL and any
 * error, exposed through ApiResponse.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi
import ticketing.http.ApiResponse
import http.ResponseError

/**
 * The serial name sets the type name used in polymorphic output; when the keys are absent, orderId
 * decodes as 0 and redirectUrl as null.
 */
@Serializable
@UpperCaseApi
@SerialName("net.belteria.ticketing.http.model.shop.CreateCiBoOrderRequest.Response")
data class CiBoOrderResponse(
    @SerialName("orderId")
    val orderId: Long = 0,
    @SerialName("redirectUrl")
    val redirectUrl: String? = null,
    @SerialName("error")
    override val error: ResponseError?
) : ApiResponse{
    companion object
}
