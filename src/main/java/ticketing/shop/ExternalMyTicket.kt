package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.data.RelationArea

/** A product saved for purchase elsewhere (personalization ticket of usage 2), as mapZoneTransfer builds it. */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.ExternalMyTicket")
data class ExternalMyTicket(
    val userId: String,
    val ticketId: String,
    val created: String,
    val tariff: String,
    val priceLevel: String,
    val key: String,
    val ticketClass: String,
    val areaNumber: String,
    val routeAreas: List<RelationArea>?,
    @Serializable(with = Iso8601DateTimeSerializer::class) val validFrom: DateTime,
    @Serializable(with = Iso8601DateTimeSerializer::class) val validUntil: DateTime,
    val name: String,
    @Serializable(with = Iso8601DateTimeSerializer::class) val boughtOn: DateTime,
)
