/*
 * Serializable message pairing a trip id with a cancellation flag under the JSON keys TripId and
 * Cancellation.
 */
package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.http.models.CheckInConfirmed.Payload")
data class CheckInConfirmedPayload(
    @SerialName("TripId") val tripId: String,
    @SerialName("Cancellation") val cancellation: Boolean = false
) {
    /**
     * Prints under the short label Payload; a missing Cancellation key decodes as false.
     */
    override fun toString(): String = "Payload(tripId=$tripId, cancellation=$cancellation)"
}
