/*
 * Serializable record pairing a key and name with a list of time filters.
 */
package push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only pushId is mutable, and it defaults to null, so input without an Id still decodes.
 */
@Serializable
@SerialName("net.belteria.push.data.NotificationStop")
data class NotificationStop(
    @SerialName("Key") val key: String,
    @SerialName("Name") val name: String,
    @SerialName("Times") val times: List<TimeFilter>,
    @SerialName("Id") var pushId: Long? = null
)
