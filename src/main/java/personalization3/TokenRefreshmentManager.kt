package personalization3

import personalization.api.LibError
import personalization.api.LoginParameters
import personalization.http.OAuth2
import personalization2.Configuration

internal class TokenRefreshmentManager(private val persistentManager: PersistentManager) {
    /**
     * Client credentials and the saved clientId both come from the given config.
     */
    private suspend fun refreshToken(config: Configuration, refreshToken: String ): Result<LoginParameters> {

        val oauthConfig = config.oauthConfig

        val payload = OAuth2.RefreshToken.Payload(
            clientId = oauthConfig.clientId,
            clientSecret = oauthConfig.clientSecret,
            refreshToken = refreshToken
        )
        val result = OAuth2.RefreshToken.refresh(oauthConfig, payload)

        // On success the new token replaces the stored login parameters.
        if (result.isSuccess) {
            val token = result.getOrNull()!!
            val loginParameter = LoginParameters(clientId = oauthConfig.clientId, tokenResultParameters = token)
            persistentManager.saveLoginParameters(loginParameter)
            return Result.success(loginParameter)
        } else {
            // A failure is reported with the LibError carried by its ErrorException.
            val error = (if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error)
                ?: LibError.tokenRefreshFailed()
            return Result.fromError(error)
        }

    }

    /**
     * Returns the refresh result unchanged, so callers see the same success or LibError.
     */
    suspend fun requestRefreshedLoginParameters( config: Configuration, refreshToken: String ): Result<LoginParameters> {
        return refreshToken(config, refreshToken)
    }
}
