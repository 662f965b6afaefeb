/*
 * Holds the server, organization, client, OAuth and optional profile-creation settings as
 * serializable data classes, decodes them from JSON, and checks whether a configuration equals a
 * preset blank value.
 */
package personalization2

import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import personalization3.json

@Serializable
public data class Configuration(
    public val url: String,
    public val organization: String,
    public val client: String,
    public val oauthConfig: OAuthConfig,
    public val createProfileConfig: CreateProfileConfig? = null,
) {
    /**
     * Uses data-class equality, so this is true only when every field matches EMPTY, including
     * provider "" (not null) and createProfileConfig null.
     */
    public fun isEmpty(): Boolean = this == EMPTY

    @Serializable
    public data class OAuthConfig(
        public val url: String,
        public val clientId: String,
        public val clientSecret: String,
        public val redirectUrl: String,
        public val provider: String? = null,
    )

    @Serializable
    public data class CreateProfileConfig(
        public val url: String
    )
    
    public companion object {
        /**
         * Decodes with the shared json instance from personalization3; malformed input throws
         * instead of returning EMPTY.
         */
        public fun fromJson(str: String): Configuration = json.decodeFromString(str)

        private val EMPTY: Configuration = Configuration("", "", "", OAuthConfig("", "", "", "", ""))
    }
}
