/*
 * Holds one purchased ticket order as a serializable data record: order and pricing data, validity
 * window, state flags and nested purchased tickets. It adapts to MyTicket by showing barcode as
 * title, description as subtitle and ticketId as url, while extras and setItems write through to
 * rawDescriptionMap and termsAndConditions, so changes made via the base type appear in the
 * constructor fields and in serialized output.
 */
package ticketing.shop

import app.device.DateTime
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.TermsAndConditions

/**
 * The fixed serial name keeps the encoded type identifier independent of this class's Kotlin name
 * and package.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.MultiDetailMyTicket")
data class MultiDetailMyTicket(
    val purchasedMyTickets: List<PurchasedMyTicket> = emptyList(),
    val ticketName: String = "",
    val ticketId: String = "",
    val orderTicketId: String = "",
    val orderId: String = "",

     val bookingDate: DateTime,

     override val validFrom: DateTime,

     override val validTo: DateTime,
    val priceLevel: String = "",
    val ticketClass: String = "",

    // Ticket price
    var price: Double = 0.0,
    val currency: String = "EUR",
    override var barcode: String = "",
    val productType: String = "",
    override val orderTicketDetailId: String = "",
    override val tariff: String = "",
    val productNumber: String = "",
    val canceled: Boolean = false,
    val refunded: Boolean = false,
    val ticketType: String = "",
    val aboSubType: Int = 0,
    val authorizationNumber: String = "",
    override var description: String = "",
    var rawDescriptionMap: Map<String, String>? = null,
    val orderStatus: Int = -1,
    val paymentMethod: Int = -1,
    var termsAndConditions: List<TermsAndConditions>? = null,
    val activationFrom: DateTime? = null,
    val activationUntil: DateTime? = null,
    val validityShort: String? = null,
    val validityLong: String? = null,
    val journey: List<JourneyInfo>? = null,
    val deviceId:String? = null
) : MyTicket() {

    override val title get() = barcode
    override val subtitle get() = description
    override val url get() = ticketId

    /**
     * A null map reads as empty, so callers never get null, though null and empty cannot be told
     * apart here.
     */
    override var extras: Map<String, String>
        get() = rawDescriptionMap ?: emptyMap()
        /**
         * Replaces the whole map.
         */
        set(value) {
            rawDescriptionMap = value
        }

    /**
     * The items are the terms and conditions.
     */
    override fun setItems(items: List<TermsAndConditions>) {
        termsAndConditions = items
    }
}
