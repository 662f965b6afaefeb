/*
 * Serializable product option whose chosen value is held as a nullable string, with a default for
 * every property; the SerialName fixes the type name written into serialized output.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.EavCodeProductOption")
data class EavCodeProductOption(
    override val optionKey: String = "EavCode",
    override val optionSubType: String = "",
    override val isFixed: Boolean = false,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    override val initialData: String? = null,
    override var actualData: String? = null
) : ProductOption {

    override fun setActualData(actualData: Any?) {
        // Null passes this cast, but any non-String argument throws ClassCastException.
        this.actualData = actualData as String?
    }

}
