package app.controller

import app.checkin.CheckinResponse
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name, not the class name, identifies this type in encoded data, so the class can be
 * renamed freely, but changing this string stops already-encoded tickets from decoding. Pricing
 * defaults to null so input without it still decodes.
 */
@Serializable
@SerialName("net.belteria.cibo.MyTicket")
data class Ticket2(
    val id: Long,
    val origin: String?,
    val departure: String?,
    val destination: String?,
    val arrival: String?,
    val price: Double,
    val refund: Double,
    val pricing: TicketPricing? = null,
    val tripId: String?,
    val orderStatus: Int,
    val numAdults: Int,
    val numChildren: Int,
    val numBikes: Int,
) {
    companion object {
        fun fromResponse(response: CheckinResponse): Ticket2 {
            return Ticket2(
                id = response.id,
                origin = response.origin,
                departure = response.departure,
                destination = response.destination,
                arrival = response.arrival,
                price = response.price,
                refund = response.refund,
                pricing = TicketPricing.fromDto(response.pricing),
                tripId = response.tripId,
                orderStatus = response.orderStatus,
                numAdults = response.numAdults,
                numChildren = response.numChildren,
                numBikes = response.numBikes
            )
        }
    }

    /**
     * Prints "MyTicket" to match the serial name, instead of the data-class default "Ticket2".
     */
    override fun toString(): String =
        "MyTicket(id=$id, origin=$origin, departure=$departure, destination=$destination, arrival=$arrival" +
            ", price=$price, refund=$refund, pricing=$pricing, tripId=$tripId, orderStatus=$orderStatus" +
            ", numAdults=$numAdults, numChildren=$numChildren, numBikes=$numBikes)"
}
