/*
 * Serializable fare holding optional ticket and zone lists, which decode as null when absent.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.Fare")
data class Fare(
    val tickets: List<Ticket>? = null,
    val zones:   List<Zone>?   = null
)
