package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized name is this fixed string, not the class name. availableTypes has no default, so
 * serialized input without it fails to decode.
 */
@Serializable
@SerialName("net.example.ticketing.PassengerTypeProductOption")
data class PassengerTypeProductOption(
    private val optionKey: String = "PassengerType",
    private val optionSubType: String = "",
    private val isVisible: Boolean = true,
    private val isFixed: Boolean = false,
    private val isOptional: Boolean = false,
    private var isEnabled: Boolean = true,
    private val availableTypes: List<String>,
    private val initialData: String? = null,
    private var actualData: String? = null
) : ProductOption {

    /**
     * Null is accepted; any value that is not a String throws ClassCastException.
     */
    override fun setActualData(actualData: Any?) {
        this.actualData = actualData as String?
    }

    override fun getInitialData(): Any? {
        return initialData
    }

    override fun isFixed(): Boolean {
        return isFixed
    }

    override fun getActualData(): Any? {
        return actualData
    }

    override fun getOptionSubType(): String {
        return optionSubType
    }

    override fun getOptionKey(): String {
        return optionKey
    }
    override fun isOptional(): Boolean {
        return isOptional
    }

    fun getActualDataString(): String? {
        return actualData
    }

    fun getAvailableTypes(): List<String> {
        return availableTypes
    }

    override fun isEnabled(): Boolean {
        return isEnabled
    }

    override fun isVisible(): Boolean {
        return isVisible
    }

    /**
     * Data class equality includes isEnabled and actualData, so changing either changes equals and
     * hashCode; avoid it while the instance is a hash key.
     */
    override fun setEnabled(enabled: Boolean) {
        this.isEnabled = enabled;
    }
}
