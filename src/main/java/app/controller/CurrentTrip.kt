package app.controller

import app.checkin.CheckInPayload
import app.checkin.CheckInResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * JSON keys "checkIn", "ticket" and "forcedCheckOutInfo" differ from the property names.
 */
@Serializable
data class CurrentTrip(
    @SerialName("checkIn")
    val checkInPayload: CheckInPayload,
    @SerialName("ticket")
    private val checkInResponse: CheckInResponse,
    val checkOutLocation: Stop? = null,
    val token: String? = null,
    @SerialName("forcedCheckOutInfo")
    val checkOutInfo: CheckOutInfo? = null
) {
    /**
     * Rebuilt from the serialized payload on every access and never stored or serialized itself.
     */
    val checkInLocation: Stop get() = Stop.fromPayload(checkInPayload)
    /**
     * Rebuilt from the serialized response on every access.
     */
    val ticket: Ticket get() = Ticket.from(checkInResponse)
}
