/*
 * OpenID Connect calls over the client and json values. Discovery reads the provider's well-known
 * document. Refresh and getUserInfo fetch that document first to learn their endpoints, while
 * fetch takes the token endpoint from its caller. The two token calls build their form through
 * requestToken. Every request runs inside call, which turns exceptions into failed Results and
 * lets cancellation pass through. Nothing is cached, so each refresh or user-info lookup makes two
 * requests.
 */
package personalization.http

import data.OpenIdConfiguration
import io.ktor.client.plugins.ResponseException
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Parameters
import io.ktor.http.ParametersBuilder
import kotlin.coroutines.cancellation.CancellationException
import personalization.api.LibError
import personalization.api.OpenIdUserInfo
import personalization.api.TokenResultParameters
import personalization2.Configuration
import personalization3.UrlBuilder
import personalization3.fromError
import personalization3.fromThrowable

/**
 * The OpenID Connect client: discovery, the authorization-code exchange (with the PKCE verifier),
 * token refresh and user info. Every failure is a Result holding an ErrorException.
 */
object OAuth2 {

    suspend fun getOpenIdConfiguration(oauthConfig: Configuration.OAuthConfig): Result<OpenIdConfiguration> =
        call(null) {
            // joinUrl puts the well-known path under the configured base URL; because rejected is
            // null, a refused request is mapped from its HTTP status.
            val url = UrlBuilder.joinUrl(oauthConfig.url, ".well-known/openid-configuration")
            json.decodeFromString(OpenIdConfiguration.serializer(), client.get(url).bodyAsText())
        }

    object AccessToken {
        class Payload(
            val grantType: String,
            val clientId: String,
            val clientSecret: String,
            val redirectUri: String,
            val code: String,
            val provider: String?,
            val codeVerifier: String,
        )

        /**
         * The code_verifier must match the challenge sent in the authorization request, and
         * provider is sent only when it is non-null. Any server refusal becomes loginFailed,
         * whatever its status.
         */
        suspend fun fetch(payload: Payload, tokenEndpoint: String): Result<TokenResultParameters> =
            requestToken(tokenEndpoint, LibError.loginFailed()) {
                append("grant_type", payload.grantType)
                append("client_id", payload.clientId)
                append("client_secret", payload.clientSecret)
                append("redirect_uri", payload.redirectUri)
                append("code", payload.code)
                append("code_verifier", payload.codeVerifier)
                payload.provider?.let { append("provider", it) }
            }
    }

    object RefreshToken {
        class Payload(val clientId: String, val clientSecret: String, val refreshToken: String)

        suspend fun refresh(oauthConfig: Configuration.OAuthConfig, payload: Payload): Result<TokenResultParameters> {
            /**
             * getOrElse with a non-local return hands the discovery failure back unchanged, so no
             * token request is made.
             */
            val configuration = getOpenIdConfiguration(oauthConfig).getOrElse { return Result.failure(it) }
            /**
             * A refused refresh becomes tokenRefreshFailed, whatever the status.
             */
            return requestToken(configuration.tokenEndpoint, LibError.tokenRefreshFailed()) {
                append("grant_type", "refresh_token")
                append("client_id", payload.clientId)
                append("client_secret", payload.clientSecret)
                append("refresh_token", payload.refreshToken)
            }
        }
    }

    suspend fun getUserInfo(oauthConfig: Configuration.OAuthConfig, accessToken: String): Result<OpenIdUserInfo> {
        val configuration = getOpenIdConfiguration(oauthConfig).getOrElse { return Result.failure(it) }
        return call(null) {
            // bearerAuth sends the access token in an Authorization Bearer header.
            val body = client.get(configuration.userinfoEndpoint) { bearerAuth(accessToken) }.bodyAsText()
            json.decodeFromString(OpenIdUserInfo.serializer(), body)
        }
    }

    private suspend fun requestToken(
        tokenEndpoint: String,
        rejected: LibError,
        form: ParametersBuilder.() -> Unit,
    ): Result<TokenResultParameters> = call(rejected) {
        // Parameters.build runs the caller's form lambda, and submitForm posts the fields
        // URL-encoded.
        val body = client.submitForm(tokenEndpoint, Parameters.build(form)).bodyAsText()
        json.decodeFromString(TokenResultParameters.serializer(), body)
    }

    // A refusal by the server becomes [rejected], or the error of its status; anything else an
    // internal error.
    private inline fun <T> call(rejected: LibError?, block: () -> T): Result<T> = try {
        // call is inline, so block may make suspend calls such as client.get inside the caller's
        // coroutine.
        Result.success(block())
    } catch (e: ResponseException) {
        logger.e(e, ResponseExceptionLabel)
        Result.fromError(rejected ?: LibError.fromResponse(e.response.status))
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch, so a cancelled coroutine stops
        // instead of returning a failure.
        throw e
    } catch (e: Throwable) {
        logger.e(e, OtherExceptionLabel)
        Result.fromThrowable(e)
    }
}
