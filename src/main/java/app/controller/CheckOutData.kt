/*
 * Builds a serializable check-out summary from a check-out response. create takes the trip's first
 * leg for the origin and check-in time and its last leg for the destination and check-out time. It
 * then copies the trip's price, cap and refund, plus any discounts from the pricing.
 */
package app.controller

import app.checkin.CheckOutPayload
import app.checkin.CheckOutResult
import app.checkin.Pricing
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.CheckOutData")
data class CheckOutData(
        private val isForcedCheckOut: Boolean,
        private val tripId: String,
        private val ticketOrderId: Long,
        private val origin: Stop,
        private val destination: Stop?,
        private val checkInTime: String,
        private val checkOutTime: String?,
        private val price: Double,
        private val priceCap: Double,
        private val refund: Double,
        private val discounts:List<Discount> = listOf()) {

    companion object {
        /**
         * Requires trip.legs to be non-empty, because first() and last() throw
         * NoSuchElementException otherwise; with a single leg, both ends come from that same leg.
         */
        internal fun create(response: CheckOutResult, tripId: String, checkOutType: CheckOutPayload.CheckOutType): CheckOutData {

            val trip = response.trip
            val firstLeg: CheckOutResult.Trip.Leg = trip.legs.first()
            val lastLeg: CheckOutResult.Trip.Leg = trip.legs.last()
            // The stop's globalId is filled from the leg's originStopColor, and the destination's
            // from destinationStopColor in the same way.
            val origin = Stop(name = firstLeg.originStopName, globalId = firstLeg.originStopColor)
            val destinationStopName = lastLeg.destinationStopName
            val destinationStopColor = lastLeg.destinationStopColor
            // The destination is only known when both of its stop fields are present
            val destination = if (destinationStopName != null && destinationStopColor != null) {
                Stop(name = destinationStopName, globalId = destinationStopColor)
            } else {
                null
            }

            val pricing: Pricing? = response.pricing


            // A null pricing leaves an empty discount list rather than null.
            val discounts : List<Discount> = pricing?.discounts ?: listOf()


            // isForcedCheckOut is taken from checkOutType.isBeOut, and tripId comes from the
            // caller, not the response.
            return CheckOutData(
                    isForcedCheckOut = checkOutType.isBeOut,
                    tripId = tripId,
                    ticketOrderId = response.ticketOrderId,
                    origin = origin,
                    destination = destination,
                    checkInTime = firstLeg.checkInTime,
                    checkOutTime = lastLeg.checkOutTime,
                    price = trip.price,
                    priceCap = trip.priceCap,
                    refund = trip.refund,
                    discounts = discounts
            )
        }
    }
}
