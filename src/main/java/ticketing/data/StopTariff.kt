package ticketing.data

import kotlinx.serialization.Serializable

/** The tariff of a stop (XML_STOPTARIFF_REQUEST): the authority and the zones it has there. */
@Serializable
data class StopTariff(
    val tariffAuthority: String? = null,
    val type: String? = null,
    val zones: List<String>? = null,
)
