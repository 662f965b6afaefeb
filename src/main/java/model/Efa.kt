/*
 * Holds the connection settings for one remote endpoint and builds them from a URL string, so the
 * request builder can take protocol, host, port, path and credentials from it. The encoding and
 * time-zone fields are not constructor parameters and can be changed after construction.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.EFA")
class Efa(
    val key: String,
    val protocol: String,
    val host: String,
    val path: String,
    val port: Int = 0,
    @SerialName("usename")
    val username: String? = null,
    val password: String? = null,
) {
    var xmlEncoding: String = "8859-1"
    var urlEncoding: String = "8859-1"
    var timeZone: String = ""

    companion object {
        /**
         * Parses `protocol://[user:password@]host[:port][/path]`.
         * Returns null if [url] does not match.
         */
        fun parse(url: String, key: String): Efa? {
            // Credentials match only word characters, so a user or password with any other
            // character makes the whole match fail and parse returns null.
            val m =
                Regex("""(https?)://((\w+):(\w+)@)?([\w.-]+)(:(\d+))?(/.*)?""").matchEntire(url)
            return m?.run {
                val _protocol = groups[1]
                val _username = groups[3]
                val _password = groups[4]
                val _host = groups[5]
                val _port = groups[7]
                val _path = groups[8]
                // Absent parts fall back: no port gives 0 and no path gives "/". All trailing
                // slashes are trimmed, so "/x/" becomes "/x" and a bare "/" becomes "". A port too
                // large for Int throws instead of returning null.
                Efa(
                    key,
                    _protocol?.value ?: return null,
                    _host?.value ?: return null,
                    _path?.value?.trimEnd('/') ?: "/",
                    _port?.value?.toInt() ?: 0,
                    _username?.value,
                    _password?.value
                )
            }
        }
    }
}
