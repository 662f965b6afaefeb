/*
 * Serializable record of one purchased ticket that also serves as a MyTicket, exposing the shop's
 * fields through the base class's overridden members. Almost every property has a default, so JSON
 * that lacks them still decodes. Only bookingDate, validFrom and validTo have no default and must
 * be present, and those three go through the ISO 8601 serializer. The mutable fields qrCode,
 * description, rawDescriptionMap and termsAndConditions let the barcode, extras and terms be
 * filled in after decoding. The explicit serial name keeps the serialized type name separate from
 * the Kotlin package.
 */
package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.ticketing.api.JourneyInfo
import app.ticketing.api.TicketOnDepartureDetail
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs.lenientJson
import ticketing.Passenger
import ticketing.TermsAndConditions
import ticketing.data.RelationArea

/**
 * One purchased ticket (one detail of an ordered ticket), as app.ticketing.extensions.buildReceiptItem
 * maps it from the shop's order list.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.PurchasedMyTicket")
data class PurchasedMyTicket(
    val origin: String = "",
    val originName: String = "",
    val destination: String? = null,
    val destinationName: String? = null,
    val areaNumber: String = "",
    val areaName: String = "",
    val zoneName: String = "",
    val zoneId: String = "",
    val targetZoneName: String = "",
    val targetZoneId: String = "",
    val holder: String = "",
    val dateOfBirth: String = "",
    val gender: String = "",
    val holders: List<Passenger> = emptyList(),
    val vatRate: Double = 0.0,
    val tariffAreas: List<String> = emptyList(),
    val routeAreas: List<RelationArea> = emptyList(),
    val eavCode: String = "",
    val ciBoId: Long = -1,
    val tracking: OrderResultTracking? = null,
    val usedQuota: Int = -1,
    val orderNumber: String? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val redeemedOn: DateTime? = null,
    val validityModel: ValidityModel? = null,
    val ticketOnDeparture: TicketOnDepartureDetail? = null,
    val barcodeNameType: Int = 0,
    val firstClassUpgrade: Boolean = false,
    val ticketName: String = "",
    val ticketId: String = "",
    val ticketItemId: String = "",
    val id: String = "",
    val orderId: String = "",
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val bookingDate: DateTime,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    override val validFrom: DateTime,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    override val validTo: DateTime,
    val priceLevel: String = "",
    val ticketClass: String = "",
    val currency: String = "EUR",
    val price: Double = 0.0,
    var qrCode: String = "",
    val productTypeString: String = "",
    override val tariff: String = "",
    val productNumber: String = "",
    val canceled: Boolean = false,
    val refunded: Boolean = false,
    val type: String = "",
    val aboSubType: Int = 0,
    val authorizationNumber: String = "",
    val orderStatus: Int = -1,
    val paymentMethod: Int = -1,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val activationFrom: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val activationUntil: DateTime? = null,
    val validityShort: String? = null,
    val validityLong: String? = null,
    val journey: List<JourneyInfo>? = null,
    val deviceId: String? = null,
    override var description: String = "",
    var rawDescriptionMap: Map<String, String>? = null,
    var termsAndConditions: List<TermsAndConditions>? = null,
) : MyTicket() {

    // The base class's detail id is the ticket item id, not id or orderId.
    override val orderTicketDetailId get() = ticketItemId
    // barcode has no backing field and only forwards to qrCode, so a barcode set here is
    // serialized under qrCode.
    override var barcode: String
        get() = qrCode
        set(value) { qrCode = value }
    // The title is the ticket name and the subtitle is the free-text description.
    override val title get() = ticketName
    override val subtitle get() = description
    // url returns the raw ticket id as stored.
    override val url get() = ticketId
    // Reading extras never gives null, because a missing rawDescriptionMap reads as an empty map.
    // Setting extras stores the given map as it is.
    override var extras: Map<String, String>
        get() = rawDescriptionMap ?: emptyMap()
        set(value) { rawDescriptionMap = value }

    // Replaces any stored terms with the given list instead of adding to them.
    override fun setItems(items: List<TermsAndConditions>) {
        termsAndConditions = items
    }

    // runCatching swallows every exception thrown by the lenient decoder, including a missing
    // bookingDate, validFrom or validTo, and turns it into null.
    companion object {
        /** Returns null when [json] can't be decoded. */
        fun fromJson(json: String): PurchasedMyTicket? =
            runCatching { lenientJson.decodeFromString(serializer(), json) }.getOrNull()
    }
}
