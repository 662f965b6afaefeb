/*
 * Models a serializable stop-zone product option whose chosen zone is held in actualData, which
 * can be set through a typed setter or through the untyped interface setter.
 */
package ticketing

import app.device.DateTime
import kotlinx.serialization.Serializable
import ticketing.data.ZoneInfo

@Serializable
data class RelationIdStopZoneProductionOption(
    override val optionKey: String = KEY_OPTION,
    override val optionSubType: String = KEY_OPTION_SUBTYPE,

    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,

    override val isOptional: Boolean = false,

    override var isEnabled: Boolean = true,

    override val initialData: ZoneInfo? = null,

    override var actualData: ZoneInfo? = null,

    var priceLevel: String = "",

    var stopId: String = "",

    var requestedTime: DateTime? = null,

    var availableDataList: List<ZoneInfo> = emptyList()
) : ProductOption {

    /**
     * These constants supply the default optionKey and optionSubType, so instances built without
     * arguments share them.
     */
    companion object {
        const val KEY_OPTION = "RelationId"
        const val KEY_OPTION_SUBTYPE = "StopZone"
    }

    /**
     * Returns the current actualData reference directly, so it reflects the most recent set.
     */
    val actualDataRef: ZoneInfo?
        get() = actualData

    fun setActualDataRef(data: ZoneInfo?) {
        actualData = data
    }

    override fun setActualData(data: Any?) {
        // A null argument clears the selection, while a non-null value that is not a ZoneInfo
        // throws ClassCastException.
        actualData = data as ZoneInfo?
    }

}
