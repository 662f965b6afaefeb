package app.controller

import app.checkin.Pricing
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name fixes the type name in the encoded form regardless of this class's package. The
 * defaulted last two parameters become optional when decoding, so input without them still
 * decodes.
 */
@Serializable
@SerialName("net.belteria.cibo.TicketPricing")
class TicketPricing(
    private val fixPrice: Double,
    private val demandRate: Double,
    private val priceLevel: String?,
    private val price: Double,
    private val travelKilometer: Double,
    private val kilometer: Double,
    private val kilometerRounded: Double,
    private val kilometerAccumulated: Double,
    private val distancePrice: Double,
    private val priceOrderWindow: List<TicketPriceOrderWindow>,
    private val costFirst: Double,
    private val numberFirst: Long,
    private val costBike: Double,
    private val numberBike: Long,
    private val costChild: Double,
    private val numberChild: Long,
    private val additionalPrice: Double,
    private val priceCalculationType: Int = 0,
    private val prFixPriceDiscount: Double = 0.0
) {
    /**
     * Doubles are compared with compareTo rather than ==, which matches Double.hashCode: NaN
     * equals NaN, and 0.0 differs from -0.0, so equal objects always hash equally.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TicketPricing) return false
        if (fixPrice.compareTo(other.fixPrice) != 0) return false
        if (demandRate.compareTo(other.demandRate) != 0) return false
        if (priceLevel != other.priceLevel) return false
        if (price.compareTo(other.price) != 0) return false
        if (travelKilometer.compareTo(other.travelKilometer) != 0) return false
        if (kilometer.compareTo(other.kilometer) != 0) return false
        if (kilometerRounded.compareTo(other.kilometerRounded) != 0) return false
        if (kilometerAccumulated.compareTo(other.kilometerAccumulated) != 0) return false
        if (distancePrice.compareTo(other.distancePrice) != 0) return false
        // List equality is element by element and order-sensitive, so the same windows in a
        // different order make the pricings unequal.
        if (priceOrderWindow != other.priceOrderWindow) return false
        if (costFirst.compareTo(other.costFirst) != 0) return false
        if (numberFirst != other.numberFirst) return false
        if (costBike.compareTo(other.costBike) != 0) return false
        if (numberBike != other.numberBike) return false
        if (costChild.compareTo(other.costChild) != 0) return false
        if (numberChild != other.numberChild) return false
        if (additionalPrice.compareTo(other.additionalPrice) != 0) return false
        if (priceCalculationType != other.priceCalculationType) return false
        if (prFixPriceDiscount.compareTo(other.prFixPriceDiscount) != 0) return false
        return true
    }

    /**
     * This must cover exactly the fields equals compares; a field added to one needs adding to the
     * other.
     */
    override fun hashCode(): Int {
        var result = fixPrice.hashCode()
        result = 31 * result + demandRate.hashCode()
        result = 31 * result + (priceLevel?.hashCode() ?: 0)
        result = 31 * result + price.hashCode()
        result = 31 * result + travelKilometer.hashCode()
        result = 31 * result + kilometer.hashCode()
        result = 31 * result + kilometerRounded.hashCode()
        result = 31 * result + kilometerAccumulated.hashCode()
        result = 31 * result + distancePrice.hashCode()
        result = 31 * result + priceOrderWindow.hashCode()
        result = 31 * result + costFirst.hashCode()
        result = 31 * result + numberFirst.hashCode()
        result = 31 * result + costBike.hashCode()
        result = 31 * result + numberBike.hashCode()
        result = 31 * result + costChild.hashCode()
        result = 31 * result + numberChild.hashCode()
        result = 31 * result + additionalPrice.hashCode()
        result = 31 * result + priceCalculationType.hashCode()
        result = 31 * result + prFixPriceDiscount.hashCode()
        return result
    }

    override fun toString(): String {
        return "TicketPricing(fixPrice=$fixPrice, demandRate=$demandRate, priceLevel=$priceLevel, price=$price, travelKilometer=$travelKilometer, kilometer=$kilometer, kilometerRounded=$kilometerRounded, kilometerAccumulated=$kilometerAccumulated, distancePrice=$distancePrice, priceOrderWindow=$priceOrderWindow, costFirst=$costFirst, numberFirst=$numberFirst, costBike=$costBike, numberBike=$numberBike, costChild=$costChild, numberChild=$numberChild, additionalPrice=$additionalPrice, priceCalculationType=$priceCalculationType, prFixPriceDiscount=$prFixPriceDiscount)"
    }

    companion object {

        /** Maps check-in pricing data to a ticket pricing; a missing order window list becomes empty. */
        fun fromDto(pricing: Pricing?): TicketPricing? {
            // A null input gives null, so callers must handle a missing pricing.
            return if (pricing == null) {
                null
            } else {
                // A null from TicketPriceOrderWindow.fromDto for any element throws
                // NullPointerException here instead of being dropped, so the window count always
                // matches the source list.
                TicketPricing(
                    pricing.fixPrice,
                    pricing.demandRate,
                    pricing.priceLevel,
                    pricing.price,
                    pricing.travelKilometer,
                    pricing.kilometer,
                    pricing.kilometerRounded,
                    pricing.kilometerAccumulated,
                    pricing.distancePrice,
                    (pricing.priceOrderWindow?.map { TicketPriceOrderWindow.fromSource(it)!! } ?: emptyList()),
                    pricing.costFirst,
                    pricing.numberFirst,
                    pricing.costBike,
                    pricing.numberBike,
                    pricing.costChild,
                    pricing.numberChild,
                    pricing.additionalPrice,
                    pricing.priceCalculationType,
                    pricing.prFixPriceDiscount
                )
            }
        }
    }
}
