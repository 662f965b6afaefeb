package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName is the type name written into serialized data, so changing it stops existing
 * payloads from decoding. availablePriceLevels has no default, so the input must supply it.
 */
@Serializable
@SerialName("net.belteria.ticketing.PriceLevelProductionOption")
data class PriceLevelProductionOption(
    private val optionKey: String = "PriceLevel",
    private val optionSubType: String = "",
    private val isFixed: Boolean = false,
    private val isVisible: Boolean = true,
    private val isOptional: Boolean = false,
    private var isEnabled: Boolean = true,
    private var availablePriceLevels: List<PriceLevel>,
    private val descriptor: List<Triple<String, String, String>>? = null,
    private var actualData: PriceLevel? = null,
    private val initialData: PriceLevel? = null
) : ProductOption2<PriceLevel> {
    /**
     * Delegates to the ProductOption2 default and adds no price-level checks of its own.
     */
    override fun toOptionState(): ProductOptionValidationResult {
        return super<ProductOption2>.toOptionState()
    }

    override fun getInitialData(): PriceLevel? {
        return initialData
    }

    override fun getOptionKey(): String {
        return optionKey
    }

    override fun getOptionSubType(): String {
        return optionSubType
    }

    override fun isFixed(): Boolean {
        return isFixed
    }

    override fun isOptional(): Boolean {
        return isOptional
    }

    override fun isEnabled(): Boolean {
        return isEnabled
    }

    override fun getActualData(): PriceLevel? {
        return actualData
    }

    override fun isVisible(): Boolean {
        return isVisible
    }

    override fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /**
     * Setters change fields that the data-class equals and hashCode read.
     */
    override fun setActualData(data: PriceLevel?) {
        actualData = data
    }

    fun getAvailablePriceLevels(): List<PriceLevel> {
        return availablePriceLevels
    }

    /**
     * Replacing the levels leaves actualData as it was.
     */
    fun setAvailablePriceLevels(levels: List<PriceLevel>) {
        availablePriceLevels = levels
    }

    fun getDescriptor(): List<Triple<String, String, String>>? {
        return descriptor
    }
}
