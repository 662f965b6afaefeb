/*
 * Holds one order window decoded from the JSON keys ID, Start, Days and Active, with value
 * equality over all four fields; Start stays a raw string and is never parsed here.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OrderWindow(
    @SerialName("ID")
    val id: Long,
    @SerialName("Start")
    val start: String,
    @SerialName("Days")
    val days: Int,
    @SerialName("Active")
    val active: Boolean
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderWindow) return false

        if (id != other.id) return false
        if (start != other.start) return false
        if (days != other.days) return false
        if (active != other.active) return false

        return true
    }

    override fun hashCode(): Int {
        // This uses a 31-multiplier fold over the same four fields that equals checks, so equal
        // windows always hash alike, and swapping two windows' values changes the hash.
        var result = id.hashCode()
        result = 31 * result + start.hashCode()
        result = 31 * result + days.hashCode()
        result = 31 * result + active.hashCode()
        return result
    }

    override fun toString(): String {
        return "OrderWindow(id=$id, start=$start, days=$days, active=$active)"
    }
}
