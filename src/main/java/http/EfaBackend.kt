/*
 * Decodes an Efa backend configuration from JSON using JsonConfigs.capitalizedJson and turns it
 * into an Efa model through toConfig.
 */
package http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import model.Efa
import ticketing.JsonConfigs

@Serializable
@SerialName("net.belteria.ticketing.http.model.EfaBackend")
class EfaBackend(
	val key: String,
	val protocol: String,
	val host: String,
	val path: String,
	val port: Int = 0,
	val username: String? = null,
	val password: String? = null,
	val tariffRegionGISUrl: String? = null,
	var xmlEncoding: String = "8859-1",
	var urlEncoding: String = "8859-1",
	var timeZone: String = ""
) {
	/**
	 * Passes the connection fields to the Efa constructor, then copies the three mutable encoding
	 * and time zone settings onto the new object; tariffRegionGISUrl is not carried over.
	 */
	fun toConfig(): Efa =
		Efa(key, protocol, host, path, port, username, password).apply {
			xmlEncoding = this@EfaBackend.xmlEncoding
			urlEncoding = this@EfaBackend.urlEncoding
			timeZone = this@EfaBackend.timeZone
		}

	companion object {
		// Returns null when the string cannot be parsed.
		fun decodeFromString(str: String): EfaBackend? = runCatching {
			JsonConfigs.capitalizedJson.decodeFromString(serializer(), str)
		}.getOrNull()
	}
}
