package app.payment3

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

/**
 * Request payload for ListOrders v2.
 */
@Serializable
data class ListOrdersV2Payload(
    @SerialName("From") @Serializable(with = Iso8601DateTimeSerializer::class) var from: DateTime? = null,
    @SerialName("To") @Serializable(with = Iso8601DateTimeSerializer::class) var to: DateTime? = null,
    @SerialName("Index") val index: Int? = null,
    @SerialName("MaxNumber") val maxNumber: Int? = null,
    /**
     * Bit mask of [ValidityType] flags to filter the list by.
     */
    @SerialName("ListOrdersTimeFilterMask") val timeFilterMask: Int,
    /**
     * Bit mask of [PassType] flags to filter the list by.
     */
    @SerialName("ListOrdersTicketFilterMask") val ticketFilterMask: Int,
) {
    val timeFilters: List<ValidityType> get() = ValidityType.filter(timeFilterMask)
    val ticketFilters: List<PassType> get() = PassType.filterByMask(ticketFilterMask)

    /**
     * Checks whether this payload covers [other]: same range and paging, and
     * filter masks that contain all of [other]'s bits.
     */
    fun covers(other: ListOrdersV2Payload): Boolean {
        // Mask containment example: this 0b0110 covers other 0b0010, since 0110 and 0010 gives
        // 0010. It does not cover 0b1010. An other mask of 0 is always contained. Nulls match only
        // nulls, and from/to are var, so the result can change after mutation.
        return (from == other.from
            && to == other.to
            && index == other.index
            && maxNumber == other.maxNumber
            && (timeFilterMask and other.timeFilterMask) == other.timeFilterMask
            && (ticketFilterMask and other.ticketFilterMask) == other.ticketFilterMask)
    }

    /**
     * Fields are joined with ';' in a fixed order. Null fields render as "null".
     */
    fun describe(): String = "$from;$to;$index;$maxNumber;$timeFilterMask;$ticketFilterMask"

    override fun toString(): String =
        "Payload(from=$from, to=$to, index=$index, maxNumber=$maxNumber, timeFilterMask=$timeFilterMask, ticketFilterMask=$ticketFilterMask)"
}
