package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization3.SnakeCase

/**
 * The token endpoint's answer. Keys are snake_case on the wire and in storage.
 */
@Serializable
@SnakeCase
data class TokenResultParameters(
    @SerialName("access_token") val token: String,
    val tokenType: String? = null,
    val expiresIn: Long? = null,
    val refreshToken: String? = null,
    val idToken: String? = null,
    val scope: String? = null,
)
