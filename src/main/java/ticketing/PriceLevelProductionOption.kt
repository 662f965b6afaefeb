/*
 * Models a serializable product option whose value is one PriceLevel, meant to be chosen from
 * availablePriceLevels; keys, flags and validation follow the ProductOption contract, and the
 * value is replaced through setActualData.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName, not the Kotlin class name, identifies this type in serialized form.
 */
@Serializable
@SerialName("net.belteria.ticketing.PriceLevelProductionOption")
data class PriceLevelProductionOption(
    override val optionKey: String = "PriceLevel",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    var availablePriceLevels: List<PriceLevel>,
    val descriptor: List<Triple<String, String, String>>? = null,
    override var actualData: PriceLevel? = null,
    override val initialData: PriceLevel? = null
) : ProductOption {
    /**
     * Delegates to the ProductOption default and adds no price-level checks of its own.
     */
    override fun toOptionState(): ProductOptionValidationResult {
        return super.toOptionState()
    }

    override fun setActualData(data: Any?) {
        // A non-null value that is not a PriceLevel throws ClassCastException, while null clears
        // the selection.
        actualData = data as PriceLevel?
    }

    val actualDataValue: PriceLevel?
        get() = actualData

}
