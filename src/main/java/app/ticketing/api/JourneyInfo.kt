/*
 * Serializable journey record mapped to capitalized JSON keys through SerialName.
 */
package app.ticketing.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only OriginName and DestinationName may be missing, and then they decode to null; the Passenger
 * key holds the whole passenger list.
 */
@Serializable
data class JourneyInfo(
    @SerialName("TravelDate") val travelDate: String,
    @SerialName("Origin") val origin: String,
    @SerialName("OriginName") val originName: String? = null,
    @SerialName("Destination") val destination: String,
    @SerialName("DestinationName") val destinationName: String? = null,
    @SerialName("TicketType") val ticketType: String,
    @SerialName("Route") val route: String,
    @SerialName("Passenger") val passengers: List<JourneyPassenger>,
)
