package app.payment3

import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import ticketing.shop.OrderResult

/** Response of a CreateOrderResult request: the orders that the payment result completed. */
@Serializable
data class CreateOrderResultResponse(
    @SerialName("Orders") val orders: List<OrderResult>? = null,
    @SerialName("Error") override val error: ResponseError? = null,
) : ApiResponse
