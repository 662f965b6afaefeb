/*
 * Holds a serializable error made of a numeric code, a message and a tag naming its domain.
 */
package ticketing.error

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.error.TicketingError")
public class TicketingError(
    public val code: Int,
    public val message: String,
    // always encoded and expected on decoding despite the default
    @Required public val tag: String = "net.belteria.ticketing",
    private val inner: TicketingError? = null
) {
    /**
     * create and fromErrorCode differ only in the tag and the message source; of simply delegates
     * to fromErrorCode.
     */
    public companion object {
        public fun create(code: Int, message: String = ""): TicketingError =
            TicketingError(code, message, "net.belteria.common")

        public fun fromErrorCode(error: ErrorCode): TicketingError =
            TicketingError(error.code, error.message)

        public fun of(error: ErrorCode): TicketingError = fromErrorCode(error)
    }
}
