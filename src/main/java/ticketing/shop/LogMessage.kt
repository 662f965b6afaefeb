package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A message the shop attaches to an order response for the app to show. */
@Serializable
data class LogMessage(
    @SerialName("Subject") val subject: String? = null,
    @SerialName("Message") val message: String? = null,
)
