/*
 * Holds a serializable passenger-information product option whose current passenger list is
 * replaced through setActualData from an untyped value. By default it expects one passenger and
 * sets latestBirthDate to midnight six years before the current date.
 */
package ticketing

import app.device.DateTime
import kotlinx.serialization.Serializable

@Serializable
data class PassengerInfoProductOption(
    override val optionKey: String = "PassengerInfo",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = true,
    override var isEnabled: Boolean = true,
    override val initialData: List<Passenger>? = null,
    override var actualData: List<Passenger>? = null,
    // Today's date six years ago
    val latestBirthDate: DateTime? = DateTime(
        DateTime().year - 6,
        DateTime().month,
        DateTime().day,
        0,
        0
    ),
    val numberOfPassengers: Int = 1,
    val attributes: List<String>? = null
) :
    ProductOption {
    override fun setActualData(actualData: Any?) {
        // A null clears the list. Any other list is stored without checking its element types.
        // Other values are only logged, keeping the previous list.
        if (actualData == null) {
            this.actualData = null
        } else if (actualData is List<*>) {
            @Suppress("unchecked_cast")
            this.actualData = actualData as List<Passenger>
        } else {
            logger.warn { "Unexpected actualdata $actualData" }
        }
    }

    /**
     * Reads the same list as actualData.
     */
    val actualDataList: List<Passenger>?
        get() = actualData
}
