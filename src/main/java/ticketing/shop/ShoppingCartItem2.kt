/*
 * Holds one ticket line of an order result as a serializable record, registered under the serial
 * name given below. Every field except validFrom and validUntil has a default, such as
 * passengerIndex -1, so those two must always be passed to the constructor. Both date fields go
 * through the ISO 8601 serializer.
 */
package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

@Serializable @UpperCaseApi
@SerialName("net.belteria.ticketing.data.shop.OrderResultShoppingCartItem")
data class ShoppingCartItem2(val passengerType: String = "", val passengerIndex: Int = -1, val mainPassenger: Boolean = false, val routeArea: String = "",val ticketName: String = "", @Serializable(with = Iso8601DateTimeSerializer::class) val validFrom: DateTime? ,@Serializable(with = Iso8601DateTimeSerializer::class) val validUntil: DateTime?, val ticketKey: String = "", val priceLevel: String = "", val grossPrice: Double = 0.0 , val netPrice: Double = 0.0, val vatRate: Double = 0.0, val ciBoTicketOrderId: String? = null) {

    /**
     * Prints the short name OrderResultShoppingCartItem, which matches the last segment of the
     * serial name rather than the class name.
     */
    override fun toString(): String =
        "OrderResultShoppingCartItem(passengerType=$passengerType, passengerIndex=$passengerIndex, mainPassenger=$mainPassenger" +
            ", routeArea=$routeArea, ticketName=$ticketName, validFrom=$validFrom, validUntil=$validUntil, ticketKey=" +
            "$ticketKey, priceLevel=$priceLevel, grossPrice=$grossPrice, netPrice=$netPrice, vatRate=$vatRate" +
            ", ciBoTicketOrderId=$ciBoTicketOrderId)"
}
