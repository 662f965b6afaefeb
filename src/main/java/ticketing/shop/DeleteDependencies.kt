package ticketing.shop

import app.device.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Flags default to false and the date to null, so an omitted key decodes as "not present". Unlike
 * SubscriptionInfo, no Iso8601DateTimeSerializer is named for earliestDeleteDateTime, so its
 * format follows DateTime's own serialization.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.DeleteDependencies")
data class DeleteDependencies(

    /**
     * Es sind abgelaufene Tickets vorhanden
     */
    @SerialName("HasExpiredTickets")
    val hasExpiredTickets: Boolean = false,

    /**
     * Es sind Tickets in der Zukunft gültig
     */
    @SerialName("HasFutureValidTickets")
    val hasFutureValidTickets: Boolean = false,

    /**
     * Es sind Kontingenttickets vorhanden
     */
    @SerialName("HasQuotaTickets")
    val hasQuotaTickets: Boolean = false,

    /**
     * Es sind aktive Abos vorhanden
     */
    @SerialName("HasActiveAbos")
    val hasActiveAbos: Boolean = false,

    /**
     * Es ist ein aktiver Checkin vorhanden
     */
    @SerialName("HasActiveCheckin")
    val hasActiveCheckin: Boolean = false,

    /**
     * Löschen ist erst ab diesem Datum/Uhrzeit möglich
     */
    @SerialName("EarliestDeleteDateTime")
    val earliestDeleteDateTime: DateTime? = null,

) {
    companion object
}
