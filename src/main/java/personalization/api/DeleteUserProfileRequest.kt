/*
 * Name-and-password request that can be decoded from a JSON string, giving null when decoding
 * fails.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Suppress("EXPERIMENTAL_API_USAGE")
@Serializable
@SerialName("net.belteria.personalization.api.DeleteUserProfile.Request")
data class DeleteUserProfileRequest(
    val name: String,
    val password: String
) {
    override fun toString(): String = "Request(name=$name, password=$password)"

    companion object {
        /**
         * Malformed JSON, a missing field or an unknown key (under default Json settings) throws
         * inside runCatching, so the result is null.
         */
        fun fromJson(str: String): DeleteUserProfileRequest? {
            return Result.runCatching { Json.decodeFromString<DeleteUserProfileRequest>(str) }.getOrNull()
        }
    }
}
