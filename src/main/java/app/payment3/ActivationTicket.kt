/*
 * One entry in an activation request, pairing a ticket detail id and a ticket id with a validity
 * window. Both timestamps are written and read as ISO 8601 text through the shared date-time
 * serializer.
 */
package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.example.ticketing.http.model.shop.ActivateTicketRequest.ActivationTicket")
data class ActivationTicket(
    @SerialName("TicketDetailId") val ticketDetailId: Long,
    @SerialName("TicketId") val ticketId: Long,
    @SerialName("ValidFrom") @Serializable(with = Iso8601DateTimeSerializer::class) val validFrom: DateTime,
    @SerialName("ValidUntil") @Serializable(with = Iso8601DateTimeSerializer::class) val validUntil: DateTime? = null,
)
