/*
 * Serializable footpath summary grouping FootPathElem steps with a position and duration; absent
 * fields decode to their defaults.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.FootPathInfo")
data class FootPathInfo(
    val position:     String? = null,
    val duration:     Int     = 0,
    val footPathElem: List<FootPathElem>? = null
)
