/*
 * Serializable pricing record. priceLevel and price must be present when decoding, while the
 * start, via and end area lists default to empty.
 */
package ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.RelationForOrigDest")
data class RelationForOrigDest(
    val priceLevel: String,
    val price: Double,
    val startAreas: List<RelationArea> = emptyList(),
    val viaAreas: List<RelationArea> = emptyList(),
    val endAreas: List<RelationArea> = emptyList()
)
