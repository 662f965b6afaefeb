/*
 * Immutable, serializable snapshot of a pricing order window, copied field by field from a
 * PriceOrderWindowSource. Both factory functions return null for a null source, and fromDto simply
 * delegates to fromSource.
 */
package app.controller

import app.checkin.PriceOrderWindowSource
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.TicketPriceOrderWindow")
data class TicketPriceOrderWindow(
    val duration: Long,
    val trips: Long,
    val price: Double,
    val priceLevel: String?,
    val priceLevelCap: Double,
    val cap: Double,
    val accumulative: Double,
    val owID: Long,
    val owStart: String,
    val priceGuarantee: Double,
    val discountLevel: Double,
    val priceReduction: Double,
    val pricePRReduction: Double = 0.0,
) {
    companion object {
        fun fromDto(source: PriceOrderWindowSource?) = fromSource(source)

        /**
         * The ?.let turns a null source into a null result. Otherwise every constructor argument,
         * including pricePRReduction, comes from the source, so the 0.0 default applies only when
         * decoding data that lacks that field.
         */
        fun fromSource(source: PriceOrderWindowSource?) = source?.let {
            TicketPriceOrderWindow(
                duration = it.duration,
                trips = it.trips,
                price = it.price,
                priceLevel = it.priceLevel,
                priceLevelCap = it.priceLevelCap,
                cap = it.cap,
                accumulative = it.accumulative,
                owID = it.owID,
                owStart = it.owStart,
                priceGuarantee = it.priceGuarantee,
                discountLevel = it.discountLevel,
                priceReduction = it.priceReduction,
                pricePRReduction = it.pricePRReduction,
            )
        }
    }
}
