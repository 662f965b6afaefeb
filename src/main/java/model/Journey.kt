/*
 * Serializable journey with optional legs and fare, a rating, two flags and an interchange count.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields left out of toString still count in the generated equals and hashCode.
 */
@Serializable
@SerialName("net.belteria.efa.model.Journey")
data class Journey(
    val legs: List<Leg>? = null,
    val rating: Int = 0,
    val isAdditional: Boolean = false,
    val isRealtimeOnlyInformative: Boolean = false,
    val fare : Fare? = null,
    val interchanges : Int = 0,
) {
    // Only the legs are part of the textual form.
    override fun toString(): String = "Journey(legs=$legs)"
}
