/*
 * Request payload that wraps the list of tickets to activate under the JSON key Tickets.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.ticketing.http.model.shop.ActivateTicketRequest.Payload")
data class ActivateTicketPayload(
    @SerialName("Tickets") val tickets: List<ActivationTicket>,
) {
    /**
     * Prints only the short name Payload.
     */
    override fun toString(): String = "Payload(tickets=$tickets)"
}
