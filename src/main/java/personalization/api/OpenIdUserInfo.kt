package personalization.api

import kotlinx.serialization.Serializable
import personalization3.SnakeCase

/**
 * The claims of the OpenID user info endpoint.
 */
@Serializable
@SnakeCase
data class OpenIdUserInfo(
    val sub: String,
    val name: String? = null,
    val givenName: String? = null,
    val familyName: String? = null,
    val preferredUsername: String? = null,
    val email: String? = null,
    val emailVerified: Boolean? = null,
)
