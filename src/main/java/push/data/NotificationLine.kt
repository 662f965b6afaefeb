/*
 * Serializable line subscription with time filters; pushId is mutable and defaults to null when
 * not given.
 */
package push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.push.data.NotificationLine")
data class NotificationLine(
    @SerialName("Key") val key: String,
    @SerialName("Name") val name: String,
    @SerialName("Times") val times: List<TimeFilter>,
    @SerialName("Id") var pushId: Long? = null
)
