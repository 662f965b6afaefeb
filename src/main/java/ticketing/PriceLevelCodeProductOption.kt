package ticketing

import kotlinx.serialization.Serializable

/**
 * [ProductOption] for a price level code
 *
 * @property optionKey default 'PriceLevelCode'
 * @property optionSubType default empty
 * @property isFixed default `false`
 * @property isVisible default `true`
 * @property isOptional default `false`
 * @property isEnabled default `true`
 * @property initialData initial value for this [ProductOption]
 */
@Serializable
data class PriceLevelCodeProductOption(
    override val optionKey: String = "PriceLevelCode",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null
) : ProductOption {
    /**
     * The cast is the only type check: null clears actualData, any non-String value throws
     * ClassCastException, and initialData keeps the value given at construction.
     */
    override fun setActualData(value: Any?) {
        actualData = value as String?
    }
}
