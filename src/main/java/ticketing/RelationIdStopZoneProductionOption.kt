package ticketing

import app.device.DateTime
import kotlinx.serialization.Serializable
import ticketing.data.ZoneInfo

/**
 * Key and subtype default to the companion constants, so serialized data that omits them still
 * decodes as this option. Data class equality also compares the mutable fields.
 */
@Serializable
data class RelationIdStopZoneProductionOption(
    private val optionKey: String = KEY_OPTION,
    private val optionSubType: String = KEY_OPTION_SUBTYPE,

    private val isFixed: Boolean = false,
    private val isVisible: Boolean = true,

    private val isOptional: Boolean = false,

    private var isEnabled: Boolean = true,

    private val initialData: ZoneInfo? = null,

    private var actualData: ZoneInfo? = null,

    var priceLevel: String = "",

    var stopId: String = "",

    var requestedTime: DateTime? = null,

    var availableDataList: List<ZoneInfo> = emptyList()
) : ProductOption3 {

    companion object {
        const val KEY_OPTION = "RelationId"
        const val KEY_OPTION_SUBTYPE = "StopZone"
    }

    override fun isEnabled(): Boolean = isEnabled
    override fun setEnabled(value: Boolean) {
        isEnabled = value
    }

    override fun getInitialData(): Any? {
        return initialData
    }

    override fun getActualData(): Any? {
        return actualData
    }

    override fun getOptionKey(): String = optionKey

    override fun getOptionSubType(): String = optionSubType

    /**
     * Typed view of the field that getActualData returns as Any?, so callers need no cast.
     */
    fun getActualDataRef(): ZoneInfo? {
        return actualData
    }

    fun setActualDataRef(data: ZoneInfo?) {
        actualData = data
    }

    override fun setActualData(data: Any?) {
        // Only null or a ZoneInfo is accepted; any other value throws ClassCastException.
        actualData = data as ZoneInfo?
    }

    override fun isFixed(): Boolean {
        return isFixed
    }

    override fun isOptional(): Boolean {
        return isOptional
    }

    override fun isVisible(): Boolean {
        return isVisible
    }

}
