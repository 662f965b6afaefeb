package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ticket-on-departure booking of an order detail. */
@Serializable
data class TicketOnDeparture(
    @SerialName("Reference") val reference: String = "",
    @SerialName("JourneysBooked") val journeysBooked: Int = 0,
    @SerialName("CardRequired") val cardRequired: Boolean = false,
)
