/*
 * Holds a serializable product option keyed "TargetZoneName" whose mutable actualData string can
 * be replaced through either the untyped ProductOption setter or the typed updateActualData.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.TargetZoneNameProductOption")
data class TargetZoneNameProductOption(
    override val optionKey: String = "TargetZoneName",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null,
) : ProductOption {
    override fun setActualData(actualData: Any?) {
        // A null value passes the cast, but any non-String value throws ClassCastException and
        // leaves actualData unchanged.
        this.actualData = actualData as String?
    }

    fun readActualData(): String? {
        return actualData
    }

    /**
     * Typed counterpart of setActualData that needs no cast.
     */
    fun updateActualData(actualData: String?) {
        this.actualData = actualData
    }
}
