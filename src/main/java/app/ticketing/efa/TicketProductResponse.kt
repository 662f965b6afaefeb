/*
 * Holds the decoded reply to a ticket product request; the ticket list and error default to null
 * when omitted.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.efa.TicketProductRequest.Response")
data class TicketProductResponse(
    val tickets: List<TicketDetail>? = null,
    override val error: ResponseError? = null
) : ApiResponse {
    /**
     * The label reads ticketDetails, not tickets.
     */
    override fun toString(): String = "Response(ticketDetails=$tickets, error=$error)"
}
