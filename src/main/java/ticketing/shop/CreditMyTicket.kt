/*
 * Models a purchased credit ticket decoded from JSON, with quota counters, order identifiers,
 * validity and activation times, pricing and nested purchased tickets. Every property except
 * bookingDate, validFrom and validTo has a default, so those three keys must be present for
 * decoding to succeed. The MyTicket overrides route the generic accessors onto barcode,
 * description, ticketId and rawDescriptionMap.
 */
package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.TermsAndConditions
import ticketing.JsonConfigs.lenientJson

/**
 * kotlinx.serialization uses this SerialName, not the Kotlin class name, to identify the class,
 * for example as the type value in polymorphic JSON. An Int default of -1 marks a quota, status or
 * payment field that was missing from the JSON.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.CreditMyTicket")
data class CreditMyTicket(
    val allowedQuota: Int = -1,
    val usedQuota: Int = -1,
    var purchasedMyTickets: List<PurchasedMyTicket> = emptyList(),
    val ticketName: String = "",
    val ticketId: String = "",
    val orderTicketId: String = "",
    val orderId: String = "",
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val bookingDate: DateTime,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    override val validFrom: DateTime,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    override val validTo: DateTime,
    val priceLevel: String = "",
    val ticketClass: String = "",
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
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val activationFrom: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val activationUntil: DateTime? = null,
    val validityShort: String? = null,
    val validityLong: String? = null,
    val journey: List<JourneyInfo>? = null,
    val deviceId: String? = null,
) : MyTicket() {

    // The generic MyTicket accessors map onto this class's own fields, as in MultiDetailMyTicket.
    override val title get() = barcode
    // Both this getter and the one below read var fields on each call, so later changes to barcode
    // or description show through.
    override val subtitle get() = description
    override val url get() = ticketId
    // When rawDescriptionMap is null, reading returns an empty map.
    override var extras: Map<String, String>
        get() = rawDescriptionMap ?: emptyMap()
        set(value) { rawDescriptionMap = value }

    // An empty list is stored as empty, not null.
    override fun setItems(items: List<TermsAndConditions>) {
        termsAndConditions = items
    }

    companion object {

        // Returns null if the JSON cannot be decoded.
        fun parse(str: String): CreditMyTicket? {
            return try {
                lenientJson.decodeFromString(CreditMyTicket.serializer(), str)
            } catch (t: Throwable) {
                // Any Throwable becomes null, so callers cannot tell malformed JSON from a missing
                // date field.
                null
            }
        }
    }
}
