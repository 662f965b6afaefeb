package personalization.api

import kotlinx.serialization.Serializable
import personalization3.json

/**
 * The profile changes to send. Client and organization are filled from the configuration when
 * either is missing.
 */
@Serializable
data class UpdateProfileRequest(
    val name: String? = null,
    val userProperty: List<UserProperty>? = null,
    val client: String? = null,
    val organization: String? = null,
) {
    companion object {
        // Returns null when the string cannot be decoded.
        fun fromJson(data: String): UpdateProfileRequest? =
            runCatching { json.decodeFromString(serializer(), data) }.getOrNull()
    }
}
