/*
 * Serializable pair of a public efaId and a private name, each defaulting to an empty string.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.TicketDependency")
data class TicketDependency(
    val efaId: String = "",
    private val name: String = ""
)
