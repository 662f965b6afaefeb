/*
 * Serializable product option whose initial and actual data are nullable string lists, registered
 * under an explicit serial name with the default key "ExtraTariffAreas".
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.ExtraTariffAreasProductOption")
public data class ExtraTariffAreasProductOption(
    override val optionKey: String = "ExtraTariffAreas",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: List<String>? = null,
    override var actualData: List<String>? = null,
) : ProductOption {
    /**
     * A null value clears actualData, and a non-list value throws ClassCastException; element
     * types are not checked at runtime because of erasure.
     */
    override fun setActualData(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        actualData = value as List<String>?
    }
}
