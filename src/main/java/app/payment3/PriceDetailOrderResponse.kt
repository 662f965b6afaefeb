/*
 * Response to a price detail order that carries optional ticket details, along with the error
 * field that ApiResponse requires.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.shop.PriceDetailOrder.Response")
data class PriceDetailOrderResponse(
    @SerialName("Ticket") val ticketDetails: CiBoTicketDetails? = null,
    @SerialName("Error") override val error: ResponseError?,
) : ApiResponse {
    override fun toString(): String = "Response(ticketDetails=$ticketDetails, error=$error)"
}
