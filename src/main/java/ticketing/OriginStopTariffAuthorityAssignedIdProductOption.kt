/*
 * Declares a serializable product option whose value is a string, with defaults for its key and
 * flags; setActualData stores an untyped value into the mutable actualData, which actualDataValue
 * reads back.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.OriginStopTariffAuthorityAssignedIdProductOption")
data class OriginStopTariffAuthorityAssignedIdProductOption(
    override val optionKey: String = "OriginStopTariffAuthorityAssignedId",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = ""
) : ProductOption {

    override fun setActualData(data: Any?) {
        // The cast accepts null but throws ClassCastException for any non-String value, leaving
        // actualData unchanged.
        actualData = data as String?
    }

    val actualDataValue: String?
        get() = actualData
}
