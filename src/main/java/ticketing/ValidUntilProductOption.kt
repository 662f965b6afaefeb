/*
 * Holds a validity end time as a DateTime product option, with both initialData and actualData
 * encoded by Iso8601DateTimeSerializer. Its defaults make it fixed, visible and required but
 * disabled, unlike the license plate option.
 */
package ticketing

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.ValidUntilProductOption")
data class ValidUntilProductOption(
    override val optionKey: String = "ValidUntil",
    override val optionSubType: String = "",
    override val isFixed: Boolean = true,
    override val isVisible: Boolean = true,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = false,
    @Serializable(with = Iso8601DateTimeSerializer::class) override val initialData: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class) override var actualData: DateTime? = null
) : ProductOption {
    override fun setActualData(value: Any?) {
        // Accepts only a DateTime or null; an ISO text string is not parsed here and throws
        // ClassCastException.
        actualData = value as DateTime?
    }
}
