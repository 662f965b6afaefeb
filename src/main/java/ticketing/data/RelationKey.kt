/*
 * Serializable key record in which every field is nullable with an empty default, so decoding
 * succeeds even when every key is absent.
 */
package ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.RelationKey")
data class RelationKey(
    val id: String? = "",
    val name: String? = "",
    val code: String? = "",
    val areas: List<RelationArea>? = emptyList(),
    val scopeAreas: List<String>? = emptyList()
)
