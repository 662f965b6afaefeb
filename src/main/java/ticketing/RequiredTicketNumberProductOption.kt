package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The serialized name is this fixed string, not the class name, so moving or renaming the class
 * keeps stored data readable; changing the string does not.
 */
@Serializable
@SerialName("net.example.ticketing.RequiredTicketNumberProductOption")
data class RequiredTicketNumberProductOption(
    private val optionKey: String = "RequiredTicketNumber",
    private val optionSubType: String = "",
    private val isVisible: Boolean = true,
    private val isFixed: Boolean = false,
    private val isOptional: Boolean = false,
    private var isEnabled: Boolean = true,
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

    override fun isEnabled(): Boolean {
        return isEnabled
    }

    override fun isVisible(): Boolean {
        return isVisible
    }

    /**
     * Data class equality includes isEnabled and actualData, so changing either changes equals and
     * hashCode.
     */
    override fun setEnabled(enabled: Boolean) {
        this.isEnabled = enabled;
    }
}
