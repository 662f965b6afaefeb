/*
 * Models the backend's check-out answer for kotlinx.serialization: CheckOutResult carries the
 * ticket order id, a Trip with its Legs and amounts, and an optional Pricing breakdown that in
 * turn holds per-order-window prices and discounts. Every JSON key is mapped by @SerialName, so
 * renaming a Kotlin property leaves the wire format alone, while editing a SerialName changes
 * which key is read. The class-level SerialName only names the serial descriptor, not a JSON key.
 * Properties with a default may be missing from the JSON and take that default; properties without
 * one are required, and decoding fails when they are absent. Pricing is also used by
 * CustomerStatus, so changes to it affect both answers.
 */
package app.checkin

import app.controller.Discount
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The backend's answer to a check-out: the ticket order and the trip's legs and price. */
@Serializable
@SerialName("net.belteria.cibo.http.models.CheckOut.Response")
data class CheckOutResult(
    @SerialName("TicketOrderId") val ticketOrderId: Long,
    @SerialName("Trip") val trip: Trip,
    @SerialName("Pricing") val pricing: Pricing? = null,
) {
    /**
     * Legs, Price, PriceCap and Refund have no defaults, so a trip without any of them fails to
     * decode; an empty Legs list is accepted.
     */
    @Serializable
    data class Trip(
        @SerialName("Legs") val legs: List<Leg>,
        @SerialName("Price") val price: Double,
        @SerialName("PriceCap") val priceCap: Double,
        @SerialName("Refund") val refund: Double,
    ) {
        /**
         * The origin and check-in time are required, while the destination and check-out time
         * default to null, so a leg that is still open decodes with those two fields null. Times
         * stay strings and are not parsed here.
         */
        @Serializable
        data class Leg(
            @SerialName("OriginStopName") val originStopName: String,
            @SerialName("OriginStopColor") val originStopColor: String,
            @SerialName("DestinationStopName") val destinationStopName: String? = null,
            @SerialName("DestinationStopColor") val destinationStopColor: String? = null,
            @SerialName("CheckInTime") val checkInTime: String,
            @SerialName("CheckOutTime") val checkOutTime: String? = null,
        )
    }
}

/** How a trip's price was computed. */
@Serializable
data class Pricing(
    @SerialName("FixPrice") val fixPrice: Double = 0.0,
    @SerialName("DemandRate") val demandRate: Double = 0.0,
    @SerialName("PriceLevel") val priceLevel: String? = null,
    @SerialName("Price") val price: Double = 0.0,
    @SerialName("TravelKilometer") val travelKilometer: Double = 0.0,
    @SerialName("Kilometer") val kilometer: Double = 0.0,
    @SerialName("KilometerRounded") val kilometerRounded: Double = 0.0,
    @SerialName("KilometerAccumulated") val kilometerAccumulated: Double = 0.0,
    @SerialName("DistancePrice") val distancePrice: Double = 0.0,
    @SerialName("PriceOrderWindow") val priceOrderWindow: List<PriceOrderWindowSource>? = null,
    @SerialName("CostFirst") val costFirst: Double = 0.0,
    @SerialName("NumberFirst") val numberFirst: Long = 0,
    @SerialName("CostBike") val costBike: Double = 0.0,
    @SerialName("NumberBike") val numberBike: Long = 0,
    @SerialName("CostChild") val costChild: Double = 0.0,
    @SerialName("NumberChild") val numberChild: Long = 0,
    @SerialName("AdditionalPrice") val additionalPrice: Double = 0.0,
    @SerialName("PriceCalculationType") val priceCalculationType: Int = 0,
    @SerialName("PRFixPriceDiscount") val prFixPriceDiscount: Double = 0.0,
    @SerialName("Discounts") val discounts: List<Discount>? = null,
)

/** The price of a trip within one order window. */
@Serializable
data class PriceOrderWindowSource(
    @SerialName("Duration") val duration: Long,
    @SerialName("Trips") val trips: Long,
    @SerialName("Price") val price: Double,
    @SerialName("PriceLevel") val priceLevel: String? = null,
    @SerialName("PriceLevelCap") val priceLevelCap: Double,
    @SerialName("Cap") val cap: Double,
    @SerialName("Accumulative") val accumulative: Double,
    @SerialName("OWID") val owID: Long,
    @SerialName("OWStart") val owStart: String,
    @SerialName("PriceGuarantee") val priceGuarantee: Double,
    @SerialName("DiscountLevel") val discountLevel: Double,
    @SerialName("PriceReduction") val priceReduction: Double,
    @SerialName("PricePRReduction") val pricePRReduction: Double = 0.0,
)
