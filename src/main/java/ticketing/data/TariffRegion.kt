package ticketing.data

import kotlinx.serialization.Serializable

/** A tariff region of a relation (XML_TARIFFSCOPE_REQUEST); the net is set by the caller. */
@Serializable
data class TariffRegion(
    val id: String? = "",
    val name: String? = "",
    var net: String? = null,
)
