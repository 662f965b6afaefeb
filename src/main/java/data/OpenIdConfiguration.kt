package data

import kotlinx.serialization.Serializable
import personalization3.SnakeCase

@Serializable
@SnakeCase
data class OpenIdConfiguration(
    private val issuer: String,
    private val jwksUri: String,
    private val authorizationEndpoint: String,
    val tokenEndpoint: String,
    val userinfoEndpoint: String,
    private val endSessionEndpoint: String,
    private val registrationEndpoint: String?,
    private val revocationEndpoint: String,
    private val deviceAuthorizationEndpoint: String,
    private val backchannelAuthenticationEndpoint: String,
    private val grantTypesSupported: List<String>,
    private val responseTypesSupported: List<String>
) {

    /**
     * Returns a new instance. The issuer and the supported-type lists keep their values, and a
     * missing registration endpoint stays null.
     */
    fun secureEndpoints(): OpenIdConfiguration {
        return copy(
            jwksUri = toHttps(jwksUri),
            authorizationEndpoint = toHttps(authorizationEndpoint),
            tokenEndpoint = toHttps(tokenEndpoint),
            userinfoEndpoint = toHttps(userinfoEndpoint),
            endSessionEndpoint = toHttps(endSessionEndpoint),
            registrationEndpoint = registrationEndpoint?.let { toHttps(it) },
            revocationEndpoint = toHttps(revocationEndpoint),
            deviceAuthorizationEndpoint = toHttps(deviceAuthorizationEndpoint),
            backchannelAuthenticationEndpoint = toHttps(backchannelAuthenticationEndpoint)
        )
    }

    private fun toHttps(endpoint: String): String {
        return endpoint.replace("http:", "https:")
    }

}
