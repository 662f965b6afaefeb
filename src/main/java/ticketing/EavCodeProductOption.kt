package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serial name identifies this type in encoded data, so changing it breaks decoding of existing
 * payloads.
 */
@Serializable
@SerialName("net.belteria.ticketing.EavCodeProductOption")
data class EavCodeProductOption(
    private val optionKey: String = "EavCode",
    private val optionSubType: String = "",
    private val isFixed: Boolean = false,
    private val isVisible: Boolean = true,
    private val isOptional: Boolean = false,
    private var isEnabled: Boolean = true,
    private val initialData: String? = null,
    private var actualData: String? = null
) : ProductOption2 {

    override fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    /**
     * Accepts only a String or null; any other value throws ClassCastException.
     */
    override fun setData(data: Any?) {
        actualData = data as String?
    }

    /**
     * Stays at its constructed value, because setData changes only actualData.
     */
    override fun getInitialData(): Any? = initialData

    override fun isFixed(): Boolean = isFixed

    override fun getData(): Any? = actualData

    override fun getOptionSubType(): String = optionSubType

    override fun getOptionKey(): String = optionKey

    override fun isOptional(): Boolean = isOptional

    fun getActualData(): String? = actualData

    fun isEnabled(): Boolean = isEnabled

    fun isVisible(): Boolean = isVisible

    fun setActualData(actualData: String?) {
        this.actualData = actualData
    }

}
