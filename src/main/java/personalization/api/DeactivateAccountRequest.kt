/*
 * Models a deactivate-account request read from JSON: fromJson decodes text with the shared json
 * instance into this class and its nested credentials, and returns null when decoding fails.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization3.json

/**
 * The deactivate an account request.
 */
@Serializable
@SerialName("net.belteria.personalization.api.DeactivateAccount.Request")
public data class DeactivateAccountRequest(
    /**
     * The additional information about the request.
     */
    public val annotation: String,
    /**
     * The credentials used to perform the request.
     */
    public val credentials: DeactivateAccountCredentials
) {
    /**
     * Serialized under its own SerialName as the value of the request's credentials field; all
     * four fields are required non-null strings.
     */
    @Serializable
    @SerialName("net.belteria.personalization.api.DeactivateAccount.Request.Credentials")
    public data class DeactivateAccountCredentials(
        public val client: String,
        public val name: String,
        public val organization: String,
        public val password: String
    ) {
        override fun toString(): String =
            "Credentials(client=$client, name=$name, organization=$organization, password=$password)"
    }

    override fun toString(): String = "Request(annotation=$annotation, credentials=$credentials)"

    public companion object {
        public fun fromJson(str: String): DeactivateAccountRequest? = try {
            // Malformed text, a missing field or a wrong type throws here, and the catch turns
            // every such Throwable into null.
            json.decodeFromString(serializer(), str)
        } catch (_: Throwable) {
            null
        }
    }
}
