package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded data carries this serial name instead of the Kotlin class path, so it must stay
 * unchanged.
 */
@Serializable
@SerialName("net.belteria.ticketing.LicensePlateProductOption")
data class LicensePlateProductOption(
    override val optionKey: String = "LicensePlate",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val initialData: String? = null,
    var actualData: String? = null
) : ProductOption2<String> {
    override fun getInitialData2(): String? = initialData
    override fun getActualData2(): String? = actualData
    /**
     * Only actualData changes, so initialData stays as constructed.
     */
    override fun setActualData2(value: String?) {
        actualData = value
    }
}
