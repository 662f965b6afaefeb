/*
 * Serializable interchange with optional coordinates and description; type defaults to zero when
 * missing.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.Interchange")
data class Interchange(
    val coords: List<EfaCoord>? = null,
    val desc: String? = null,
    val type: Int = 0
)
