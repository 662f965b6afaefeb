/*
 * Serialized reply holding optional order results and an error; the error property fulfils the
 * ApiResponse contract.
 */
package app.payment3

import ticketing.http.ApiResponse
import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.shop.OrderResult

@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.ActivateTicketRequest.Response")
data class ActivateTicketResponse(
    @SerialName("Orders")
    val orders: List<OrderResult>? = null,
    @SerialName("Error")
    override val error: ResponseError?
) : ApiResponse {
    /**
     * Prints as Response(...) rather than the class name.
     */
    override fun toString(): String = "Response(orders=$orders, error=$error)"
}
