/*
 * Serializable product option holding a chosen passenger count and the counts offered;
 * setActualData stores the choice, actualDataValue reads it back.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName fixes the serialized type name, so renaming the class keeps stored data readable.
 */
@Serializable
@SerialName("net.belteria.ticketing.PassengerCountProductOption")
data class PassengerCountProductOption(
    override val optionKey: String = "PassengerCount",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override var isEnabled: Boolean = true,
    override val isOptional: Boolean = false,
    override val initialData: Int? = null,
    override var actualData: Int? = null,
    val availableNumberOfPassengers: List<Int>
) : ProductOption
{
    val actualDataValue:Int?
        get() = actualData

    override fun setActualData(data: Any?) {
        // Null clears the choice; any non-Int value throws ClassCastException.
        actualData = data as Int?
    }
}
