/*
 * Carries a serializable best-price answer as two parts of one shape, the accumulated total and
 * the current order, each listing tickets and passengers.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the type name used in serialized output, so renaming or moving the class leaves
 * that name unchanged.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.BestPriceResult")
data class BestPriceResult(
    val accumulated: Info,
    val currentOrder: Info
) {
    @Serializable
    @SerialName("net.belteria.ticketing.data.shop.BestPriceResult.Info")
    data class Info(
        val price: Double,
        val tickets: List<Ticket>,
        val passengers: List<Passenger>,
    )

    @Serializable
    @SerialName("net.belteria.ticketing.data.shop.BestPriceResult.Passenger")
    data class Passenger(
        val type: String,
        val isMain: Boolean,
        val index: Int,
    )

    @Serializable
    @SerialName("net.belteria.ticketing.data.shop.BestPriceResult.Ticket")
    data class Ticket(
        val name: String,
        val price: Double
    )
}
