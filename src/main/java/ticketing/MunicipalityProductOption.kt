/*
 * Holds a product's municipality as one ProductOption variant. availableMunicipalities lists the
 * choices and actualData the chosen one. The sub type is empty, so the description is just
 * "Municipality".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.MunicipalityProductOption")
data class MunicipalityProductOption(
    override val optionKey: String = "Municipality",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: Municipality? = null,
    override var actualData: Municipality? = null,
    var availableMunicipalities: List<Municipality> = emptyList(),
) : ProductOption {
    override fun setActualData(value: Any?) {
        actualData = value as Municipality?
    }

    /**
     * Gives actualData under a second name, already typed as Municipality?.
     */
    val actualDataValue: Municipality?
        get() = actualData
}
