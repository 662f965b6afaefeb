/*
 * Serializable label and value pair with both fields private; only the value is readable, through
 * getValue.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.TicketClass")
data class TicketClass(
    private val label: String? = null,
    private val value: String? = null
) {
    fun getValue(): String? = value
}
