/*
 * Holds a keyed base URL decoded from JSON; decodeFromString uses JsonConfigs.capitalizedJson and
 * returns null instead of throwing when the text cannot be decoded.
 */
package http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs

@Serializable
@SerialName("net.belteria.ticketing.http.model.PersonalizationBackend")
class PersonalizationBackend(
    val key: String,
    val baseUrl: String
) {
    companion object {
        fun decodeFromString(str: String): PersonalizationBackend? = runCatching {
            JsonConfigs.capitalizedJson.decodeFromString(serializer(), str)
        }.getOrNull()
    }
}
