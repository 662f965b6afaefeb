/*
 * Holds the decoded reply to a ticket type request, shaped like the product reply but with its own
 * serial name.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.efa.TicketTypeRequest.Response")
data class TicketTypeResponse(
    val tickets: List<TicketDetail>? = null,
    override val error: ResponseError? = null
) : ApiResponse {
    /**
     * Labels the list ticketDetails.
     */
    override fun toString(): String = "Response(ticketDetails=$tickets, error=$error)"
}
