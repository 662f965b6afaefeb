/*
 * Wraps the window list read from the "OrderWindows" JSON key, comparing and hashing by that list,
 * so equal windows in the same order give equal responses.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class OrderWindowsResponse(
    @SerialName("OrderWindows")
    val orderWindows: List<OrderWindow>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OrderWindowsResponse) return false

        if (orderWindows != other.orderWindows) return false

        return true
    }

    override fun hashCode(): Int {
        // Delegates to the list hash, which folds in each window's hash in order.
        return orderWindows.hashCode()
    }

    override fun toString(): String {
        return "Response(orderWindows=$orderWindows)"
    }
}
