/*
 * Describes one ticket of the customer for kotlinx.serialization, reusing the Pricing type of the
 * check-out answer. Id, price, refund, order status and the adult, child and bike counts are
 * required; the place, time and trip id fields default to null.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One ticket of the customer, as MyTickets and TicketDetails return it. */
@Serializable
@SerialName("net.belteria.cibo.http.models.MyTicket")
data class CustomerStatus(
    @SerialName("ID") val id: Long,
    @SerialName("Origin") val origin: String? = null,
    @SerialName("Departure") val departure: String? = null,
    @SerialName("Destination") val destination: String? = null,
    @SerialName("Arrival") val arrival: String? = null,
    @SerialName("Price") val price: Double,
    @SerialName("Refund") val refund: Double,
    @SerialName("Pricing") val pricing: Pricing? = null,
    @SerialName("TripId") val tripId: String? = null,
    @SerialName("OrderStatus") val orderStatus: Int,
    @SerialName("NumAdults") val numAdults: Int,
    @SerialName("NumChildren") val numChildren: Int,
    @SerialName("NumBikes") val numBikes: Int,
)

/**
 * A second name for the same type, so values under either name decode and compare identically.
 */
typealias CheckinResponse = CustomerStatus
