/*
 * Models a serializable municipality whose equality and hash depend only on id and name, so the
 * ticket id can change freely.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.Municipality")
class Municipality(val id: Int, private val name: String, var ticketId: String? = null) {
    // Identity is id and name only; the assigned ticket does not take part.
    override fun equals(other: Any?) =  other != null && other is Municipality &&
        name == other.name  && id == other.id

    /**
     * Combines name, then id, so objects that are equal also hash alike whatever their ticket id.
     */
    override fun hashCode(): Int {
        var result = 5
        result = 89 * result + name.hashCode()
        result = 89 * result + id
        return result
    }

    override fun toString(): String {
        return "Municipality(id=$id, name=$name, ticketId=$ticketId)"
    }
}
