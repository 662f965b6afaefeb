/*
 * Describes one personalized ticket belonging to a user, mapping PascalCase JSON keys to Kotlin
 * properties, with the three timestamps read and written through Iso8601DateTimeSerializer. Only
 * userId must be present; any other missing key takes its default.
 */
package personalization

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing string key decodes to "" while an explicit JSON null decodes to null. The list comes
 * from the singular "TicketProperty" key, and with default Json settings a null there fails
 * decoding.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.personalization.PersonalizationTicket")
data class PersonalizationTicket(
    @SerialName("Id")
    val id: Long? = null,
    @SerialName("UserId")
    val userId: Long,
    @SerialName("TicketEntitlementId")
    val ticketEntitlementId: Long? = null,
    @SerialName("Name")
    val name: String? = "",
    @SerialName("Key")
    val key: String? = "",
    @SerialName("PriceLevel")
    val priceLevel: String? = "",
    @SerialName("AreaNumber")
    val areaNumber: String? = "",
    @SerialName("ZoneName")
    val zoneName: String? = "",
    @SerialName("ZoneKey")
    val zoneKey: String? = "",
    @SerialName("Created")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val created: DateTime? = null,
    @SerialName("ValidUntil")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validUntil: DateTime? = null,
    @SerialName("ValidFrom")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validFrom: DateTime? = null,
    @SerialName("Tariff")
    val tariff: String? = "",
    @SerialName("Usage")
    val usage: Int? = 1,
    @SerialName("TicketClass")
    val ticketClass: String? = null,
    @SerialName("TicketProperty")
    val ticketProperties: List<TicketProperty> = emptyList(),
)
