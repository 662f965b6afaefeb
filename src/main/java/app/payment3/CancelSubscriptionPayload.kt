/*
 * Single-field serialized payload carrying the ticket id under the key TicketId.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest.Payload")
data class CancelSubscriptionPayload(
    @SerialName("TicketId")
    val ticketId: Long
) {
    /**
     * Prints as Payload(...) rather than the class name.
     */
    override fun toString(): String = "Payload(ticketId=$ticketId)"
}
