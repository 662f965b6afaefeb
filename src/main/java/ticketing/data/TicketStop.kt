package ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A stop as the EFA tariff requests name it, with the tariff zones it lies in. */
@Serializable
@SerialName("net.belteria.ticketing.data.TicketStop")
data class TicketStop(
    val id: String = "",
    val name: String = "",
    val net: String? = null,
    val municipalityName: String? = null,
    val stopId: String? = null,
    val countryId: String? = null,
    val tariffAuthorityId: String? = null,
    val placeName: String? = null,
    val zoneInfos: List<ZoneInfo>? = null,
)
