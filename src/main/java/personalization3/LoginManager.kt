/*
 * Completes an OAuth2 authorization-code login: it wipes the stored credentials and the cached
 * user profile, fetches the OpenID configuration, exchanges the code and PKCE verifier at that
 * configuration's token endpoint, then persists and returns the resulting login parameters.
 */
package personalization3

import app.logging.LoggerFactory
import personalization.api.LibError
import personalization.api.LoginParameters
import personalization.http.OAuth2
import personalization2.Configuration

internal class LoginManager(private val persistentManager: PersistentManager, private val oAuthConfig: Configuration.OAuthConfig) {
    private val logger = LoggerFactory.create("PersonalizationLib")

    suspend fun login(code: String, codeVerifier: String, ): Result<LoginParameters> {
        // Clearing comes first, so a failed exchange leaves no earlier session behind.
        persistentManager.clear()
        StorageFacade.removeUserProfile()
        return requestAccessToken(code, codeVerifier, )
    }

    private suspend fun requestAccessToken(
        code: String,
        codeVerifier: String,
    ): Result<LoginParameters> {
        // A discovery failure goes through fromThrowable, so any non-library exception becomes an
        // internal error.
        val openIdConfiguration = OAuth2.getOpenIdConfiguration(oAuthConfig)
            .getOrElse { return Result.fromThrowable(it) }


        val payload = OAuth2.AccessToken.Payload(
            grantType = "authorization_code",
            clientId = oAuthConfig.clientId,
            clientSecret = oAuthConfig.clientSecret,
            redirectUri = oAuthConfig.redirectUrl,
            code = code,
            provider = oAuthConfig.provider,
            codeVerifier = codeVerifier,
        )

        val accessToken = OAuth2.AccessToken.fetch(
            payload = payload,
            tokenEndpoint = openIdConfiguration.tokenEndpoint,
        ).getOrElse { exception ->
            val error = if (exception is ErrorException) exception.error else LibError.unknownError()
            // Library errors from the token call pass through unchanged, and any other exception
            // becomes an unknown error.
            return Result.fromError(error)
        }

        val loginParameters = LoginParameters(
            clientId = oAuthConfig.clientId,
            tokenResultParameters = accessToken,
        )

        // The parameters are saved only after the exchange succeeds.
        persistentManager.saveLoginParameters(loginParameters)
        return Result.success(loginParameters)
    }
}
