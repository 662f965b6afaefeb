package push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One subscription as sent to the server; the server answers with its id.
 */
@Serializable
data class Subscription(
    @SerialName("Key") val key: String,
    @SerialName("Name") val name: String,
    @SerialName("Times") val times: List<TimeFilter>
) {
    constructor(line: NotificationLine) : this(line.key, line.name, line.times)
    constructor(stop: NotificationStop) : this(stop.key, stop.name, stop.times)

    /** The name is the path segment of the subscription URL. */
    enum class Kind { Stop, Service }
}
