package ticketing.data

import kotlinx.serialization.Serializable

/** A price level that a stop offers (XML_STOPTARIFF_REQUEST), with the relation it stands for. */
@Serializable
data class StopTariff(
    val priceLevelPublished: String? = null,
    val relationName: String? = null,
)
