package ticketing.data

import kotlinx.serialization.Serializable

/** A tariff area of a stop (XML_STOPZONE_REQUEST): its number, name, authority and zones. */
@Serializable
data class ZoneInfo(
    val areaNumber: String? = "",
    val name: String? = "",
    val tariffAuthority: String? = null,
    val priceLevel: String? = null,
    val zones: List<String>? = null,
)
