/*
 * Serializable footpath step with a level range and two endpoints; absent keys decode to their
 * defaults, null or zero.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name sets the descriptor name, separate from the Kotlin package.
 */
@Serializable
@SerialName("net.belteria.efa.model.FootPathElem")
data class FootPathElem(
    val description: String? = null,
    val type:        String? = null,
    val levelFrom:   Int     = 0,
    val levelTo:     Int     = 0,
    val level:       String? = null,
    val origin:      Location2? = null,
    val destination: Location2? = null
) {
    // Only type and description are shown
    override fun toString(): String = "FootPathElem(type=$type, description=$description)"
}
