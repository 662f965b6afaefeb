/*
 * Holds the decoded reply to a ticket details request; each field stays null when the payload
 * omits it.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail
import ticketing.http.ApiResponse
import http.ResponseError

@Serializable
@SerialName("com.example.ticketing.http.model.efa.TicketDetailsRequest.Response")
data class TicketDetailsResponse(
    val ticket: TicketDetail? = null,
    override val error: ResponseError? = null
) : ApiResponse {
    /**
     * Prints the ticket under the label ticketDetail, not its property name.
     */
    override fun toString(): String = "Response(ticketDetail=$ticket, error=$error)"
}
