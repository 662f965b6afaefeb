/*
 * Serializable key pairing a delivery type string with a ticket type number.
 */
package ticketing.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryType(
    val deliveryType: String,
    val ticketType: Int,
) {
    /**
     * Two instances match only when both the delivery type and the ticket type are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other == null || other !is DeliveryType) return false
        return deliveryType == other.deliveryType && ticketType == other.ticketType
    }

    /**
     * Starts from 5 and folds in each field as 89 * hash + fieldHash, so equal instances hash
     * alike.
     */
    override fun hashCode(): Int {
        var hash = 5
        hash = 89 * hash + deliveryType.hashCode()
        hash = 89 * hash + ticketType.hashCode()
        return hash
    }
}
