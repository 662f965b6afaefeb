/*
 * Wire model for an order-list reply that implements the ApiResponse error contract.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError
import ticketing.shop.OrderResult

@Serializable
data class ListOrdersResponse(
    @SerialName("Orders")
    val orders: List<OrderResult>? = null,
    @SerialName("Error")
    override val error: ResponseError?,
) : ApiResponse
