/*
 * Models the reply to an order request, with per-order results, an optional redirect URL, an error
 * and a log message, exposed through ApiResponse.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError
import ticketing.shop.LogMessage
import ticketing.shop.OrderResult

/**
 * Orders and redirectUrl default to null. Error and logMessage have no defaults, so with default
 * Json settings their keys must be present, even if they hold null.
 */
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.CreateOrderRequest.Response")
data class OrderResponse(
    @SerialName("Orders")
    val orders: List<OrderResult>? = null,
    @SerialName("RedirectUrl")
    val redirectUrl: String? = null,
    @SerialName("Error")
    override val error: ResponseError?,
    @SerialName("LogMessage")
    val logMessage: LogMessage?,

) : ApiResponse {
    companion object
}
