/*
 * Holds one optional key/value pair tied to a ticket, where only the ticket id must be given.
 */
package personalization

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serialized fields use capitalized names such as "TicketId", and the class carries its own serial
 * name.
 */
@Serializable
@SerialName("com.example.ticketing.data.personalization.TicketProperty")
data class TicketProperty(
    @SerialName("Id") val id: Long? = null,
    @SerialName("TicketId") val ticketId: Long,
    @SerialName("Key") val key: String? = null,
    @SerialName("Value") val value: String? = null
)
