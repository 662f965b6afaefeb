/*
 * Wraps the list read from the "MyTickets" JSON key and gives the wrapper value equality, so two
 * responses compare and hash by their list contents.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class MyTicketsResponse(
    @SerialName("MyTickets")
    val myTickets: List<CustomerStatus>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MyTicketsResponse) return false

        // List equality depends on order and on each element's own equals.
        if (myTickets != other.myTickets) return false

        return true
    }

    override fun hashCode(): Int {
        return myTickets.hashCode()
    }

    override fun toString(): String {
        return "Response(myTickets=$myTickets)"
    }
}
