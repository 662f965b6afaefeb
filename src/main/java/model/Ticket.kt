package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A fare ticket the trip planner offers for a journey. */
@Serializable
@SerialName("net.belteria.efa.model.Ticket")
data class Ticket(val id: String? = null, val name: String? = null, val total: Double = 0.0)
