package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * The request to create a profile.
 */
@Serializable
@SerialName("net.belteria.personalization.api.CreateProfile.Request")
public data class CreateProfileRequest(
    /**
     * The identity provider that authenticates a user.
     */
    public val provider: String,
    /**
     * An ID token for an authenticated user.
     */
    public val idToken: String?
) {
    override fun toString(): String = "Request(provider=$provider, idToken=$idToken)"

    public companion object {
        /**
         * Any failure yields null rather than an exception. This includes malformed JSON, a
         * missing "provider" or "idToken" key, or an unknown key under the default Json settings.
         */
        public fun fromJson(str: String): CreateProfileRequest? = try {
            Json.decodeFromString<CreateProfileRequest>(str)
        } catch (_: Throwable) {
            null
        }
    }
}
