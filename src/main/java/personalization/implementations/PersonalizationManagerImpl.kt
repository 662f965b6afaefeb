package personalization.implementations

import app.logging.LoggerFactory
import data.LibResult
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import personalization.api.CanDeleteUserProfileResult
import personalization.api.ChangePasswordRequest
import personalization.api.ChangePasswordResponse
import personalization.api.ChangeSecurityQuestionParameter
import personalization.api.ConfirmMarketingRequest
import personalization.api.ConfirmMarketingResponse
import personalization.api.CreateIdVerificationSessionRequest
import personalization.api.CreateIdVerificationSessionResult
import personalization.api.CreateProfileRequest
import personalization.api.CreateProfileResponse
import personalization.api.DeactivateAccountRequest
import personalization.api.DeactivateAccountResponse
import personalization.api.DeleteIdVerificationSessionRequest
import personalization.api.DeleteUserProfileRequest
import personalization.api.DeleteUserProfileResponse
import personalization.api.GetIdVerificationSessionRequest
import personalization.api.GetIdVerificationSessionResponse
import personalization.api.LibError
import personalization.api.LoginParameters
import personalization.api.OpenIdUserInfo
import personalization.api.Profile
import personalization.api.ProfileRefresh
import personalization.api.ProfileUpdateResult
import personalization.api.UpdateProfileRequest
import personalization.api.UserStatus
import personalization2.Configuration
import personalization2.PersonalizationManager
import personalization3.ErrorException
import personalization3.LoginManager
import personalization3.PersistentManager
import personalization3.StorageFacade
import personalization3.TokenRefreshmentManager
import personalization3.UserProfileManager
import personalization.http.CustomerApi
import personalization.http.IdVerificationHttp
import personalization.http.OAuth2
import personalization.http.ProfileHttp
import kotlin.coroutines.cancellation.CancellationException

internal class PersonalizationManagerImpl(
        private val loginManager: LoginManager,
        private val persistentManager: PersistentManager,
        private val refreshmentManager: TokenRefreshmentManager,
        private val userProfileManager: UserProfileManager,
        private val config: Configuration
): PersonalizationManager {
    private val logger = LoggerFactory.getLogger("PersonalizationLib")

    /**
     * Runs [block] and turns every thrown error into a failed [LibResult]. The error is logged together with
     * the name taken from the calling stack frame.
     */
    private inline fun <T> unsafeCall(block: () -> LibResult<T>): LibResult<T> =
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                val functionName = Throwable().stackTraceToString().lines()[1]
                        .split(*charArrayOf()).first()
                        .split(*charArrayOf()).last()
                if (e is ErrorException) {
                    logger.log { "$functionName failed: ${e.error}" }
                    LibResult.failure(e.error)
                } else {
                    logger.logThrowable(e) { "Unexpected error in $functionName" }
                    logger.log { "${e.message}" }
                    LibResult.failure(LibError.unexpected(e.message ?: ""))
                }
            }

    /**
     * Converts a [Result] into a [LibResult]. A failure is expected to be an [ErrorException].
     */
    private fun <T> Result<T>.toLibResult(serializer: KSerializer<T>): LibResult<T> =
            fold(
                    onSuccess = { LibResult.success(it, serializer) },
                    onFailure = { LibResult.failure((it as ErrorException).error) }
            )

    /**
     * Throws the error of a failed [LibResult], so that [unsafeCall] logs it.
     */
    private fun <T> LibResult<T>.throwOnError(): LibResult<T> {
        error?.let { throw it.toReport() }
        return this
    }

    /**
     * Loads the stored login parameters.
     * @param errorOnEmpty The error which should be thrown if no login parameters could be found.
     * @return The stored login parameters
     */
    @Throws(ErrorException::class)
    private fun requireSession(errorOnEmpty: LibError? = null): LoginParameters =
            persistentManager.loadLoginParameters()
            ?: throw (errorOnEmpty ?: LibError.noAccessToken()).toReport()

    /**
     * Loads the refresh token of the stored login parameters.
     * @return The refresh token
     */
    @Throws(ErrorException::class)
    private fun requireAccountId(): String =
            persistentManager.loadLoginParameters()?.tokenResultParameters?.refreshToken?.let { accountId ->
                accountId
            } ?: throw LibError.noRefreshToken().toReport()


    /**
     * Loads the access token of the stored login parameters.
     * @return The access token
     */
    @Throws(ErrorException::class)
    private fun requireSessionId(): String =
            persistentManager.loadLoginParameters()?.tokenResultParameters?.token?.let { sessionId ->
                sessionId
            } ?: throw LibError.noAccessToken().toReport()

    /**
     * Checks if the config is empty or not.
     * @throws ErrorException if the config is empty.
     */
    @Throws(ErrorException::class)
    private fun checkEnabled() {
        if (config.isEmpty()) {
            logger.logWithTag("PersonalizationManager") { "Configuration is empty" }
            throw ErrorException(LibError.missingConfig())
        }
    }

    /**
     * Checks if the config is empty or not.
     * @return The config.
     * @throws ErrorException if the config is empty.
     */
    @Throws(ErrorException::class)
    private fun requireEnabledConfig() =
            if (!config.isEmpty()) {
                config
            } else {
                logger.logWithTag("PersonalizationManager") { "Configuration is empty" }
                throw ErrorException(LibError.missingConfig())
            }

    /**
     * Loads the id token of the stored login parameters.
     * @return The id token
     * @throws ErrorException if no id token is found
     */
    @Throws(ErrorException::class)
    private fun requireEmail(): String =
            persistentManager.loadLoginParameters()?.tokenResultParameters?.idToken?.let { sessionId ->
                sessionId
            } ?: throw LibError.noIdToken().toReport()

    /**
     * Calls the login function in [LoginManager] with the given credentials.
     * @param username The user name for the login
     * @param password The password for the login
     * @return The login parameters if the login was successful.
     */
    override suspend fun login(username: String, password: String): LibResult<LoginParameters> {
        return unsafeCall {
            checkEnabled()
            loginManager.login(username, password).toLibResult(LoginParameters.serializer())
        }
    }

    /**
     * Calls [UserProfileManager]'s changeSecurityQuestion function with the config and the current session id.
     * @param userId The user id of the user whose security question should be changed.
     * @param parameter The new security question data.
     */
    override suspend fun changeSecurityQuestion(userId: String, parameter: ChangeSecurityQuestionParameter): LibResult<Unit> =
        unsafeCall {
            val config = requireEnabledConfig()
            val sessionId = requireSessionId()
            userProfileManager.changeSecurityQuestion(config, sessionId, userId, parameter)
                    .toLibResult(Unit.serializer())
                    .throwOnError()
        }

    /**
     * This function clears all data from the [StorageFacade] as well as from the [PersistentManager]
     */
    override fun logout() {
        StorageFacade.clearAll()
        persistentManager.clear()
    }

    /**
     * Drops the cached profile data from the [StorageFacade]; the stored session stays.
     */
    override fun clearCache() {
        StorageFacade.clearAll()
    }

    /**
     * Calls the changePassword function of the [UserProfileManager] with the config and the session id
     * from the currently loaded Session.
     * @param request ChangePasswordRequest, which contains the data for the password change request.
     */
    override suspend fun changePassword(request: ChangePasswordRequest): LibResult<ChangePasswordResponse> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                userProfileManager.changePassword(config, sessionId, request)
                        .toLibResult(ChangePasswordResponse.serializer())
                        .throwOnError()
            }

    /**
     * Returns the currently loaded Session if it belongs to the configured OAuth client.
     * @return [LibResult.value] will contain the currently loaded Session
     */
    override fun getSession(): LibResult<LoginParameters> =
            unsafeCall {
                checkEnabled()
                val session = requireSession()
                if (session.clientId != config.oauthConfig.clientId) {
                    throw LibError.noAccessToken().toReport()
                }
                LibResult.success(session, LoginParameters.serializer())
            }

    /**
     * Calls the function 'createUserProfile' inside [ProfileHttp] with the given config.
     * If the request has no id token, the one of the currently loaded Session is used.
     * @return Returns CreateProfileResponse with the profile id
     */
    override suspend fun createProfile(request: CreateProfileRequest): LibResult<CreateProfileResponse> =
            unsafeCall {
                checkEnabled()
                val sessionId = requireSessionId()
                val idToken = request.idToken ?: requireEmail()
                val createProfileRequestData = ProfileHttp.CreateProfileRequestData(
                        idToken,
                        request.provider
                )
                ProfileHttp.createUserProfile(config, sessionId, createProfileRequestData)
                        .map { profileId -> CreateProfileResponse(profileId) }
                        .toLibResult(CreateProfileResponse.serializer())
                        .throwOnError()
            }

    /**
     * Calls the startUserStatusRequest function of the [UserProfileManager] with the given config and the sessionId
     * from the currently loaded Session.
     * @return The [UserStatus] of the current user.
     */
    override suspend fun requestUserStatus(): LibResult<UserStatus> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                userProfileManager.startUserStatusRequest(config, sessionId)
                        .toLibResult(UserStatus.serializer())
                        .throwOnError()
            }

    /**
     * Calls the startUserProfileRequest function of the [UserProfileManager] with the given config and the sessionId
     * from the currently loaded Session.
     * @return The [Profile] of the current user.
     */
    override suspend fun requestUserProfile(): LibResult<Profile> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                userProfileManager.startUserProfileRequest(config, sessionId)
                        .toLibResult(Profile.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'canDeleteUserProfile' from the userProfileManager with the given config and the sessionId
     * from the currently loaded Session.
     * @return Whether the user profile can be deleted.
     */
    override suspend fun canDeleteUserProfile(): LibResult<CanDeleteUserProfileResult> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                userProfileManager.canDeleteUserProfile(config, sessionId)
                        .toLibResult(CanDeleteUserProfileResult.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'deleteSessionInfo' of [IdVerificationHttp] with the given config
     * and session id.
     * @param request [DeleteIdVerificationSessionRequest]
     */
    override suspend fun deleteIdVerificationSessionInfo(request: DeleteIdVerificationSessionRequest): LibResult<Unit> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                IdVerificationHttp.deleteSessionInfo(config, sessionId, request.sessionId)
                        .toLibResult(Unit.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'startDeleteUserProfileRequest' from the userProfileManager.
     * @param request personalization.api.DeleteUserProfileRequest, contains the name and the password
     * @return The DeleteUserProfileResponse
     */
    override suspend fun deleteUserProfile(request: DeleteUserProfileRequest): LibResult<DeleteUserProfileResponse> =
            unsafeCall {
                val config = requireEnabledConfig()
                val id = request.name
                val password = request.password
                val sessionId = requireSessionId()
                userProfileManager.startDeleteUserProfileRequest(config, id, password, sessionId)
                        .toLibResult(DeleteUserProfileResponse.serializer())
                        .throwOnError()
            }

    /**
     * Calls the `updateProfile` function in the ProfileHttp object with the given request and configuration.
     *
     * If `client` or `organization` is null, both are taken from the configuration.
     *
     * @param request The request to update the user profile.
     * @return A [LibResult] containing the updated [ProfileUpdateResult] or an error.
     */
    override suspend fun updateProfile(request: UpdateProfileRequest): LibResult<ProfileUpdateResult> =
            unsafeCall {
                val data = if (request.client == null || request.organization == null) {
                    request.copy(
                            organization = requireEnabledConfig().organization,
                            client = requireEnabledConfig().client
                    )
                } else {
                    request
                }

                val config = requireEnabledConfig()
                val sessionId = requireSessionId()

                return@unsafeCall ProfileHttp.updateProfile(
                        config = config,
                        accessToken = sessionId,
                        request = data
                )
                        .toLibResult(ProfileUpdateResult.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'createSession' of [IdVerificationHttp] with the given config, the session id and
     * the request.
     * @param request personalization.api.CreateIdVerificationSessionRequest
     * @return The result of creating the Id Verification Session.
     */
    override suspend fun createIdVerificationSession(request: CreateIdVerificationSessionRequest): LibResult<CreateIdVerificationSessionResult> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()

                IdVerificationHttp.createSession(config, sessionId, request)
                        .toLibResult(CreateIdVerificationSessionResult.serializer())
                        .throwOnError()
            }

    override fun dispose() {
        super.dispose()
    }

    /**
     * Calls the function 'deactivate' of [CustomerApi] with the given config, the session id and the request.
     * @param request personalization.api.DeactivateAccountRequest
     * @return DeactivateAccountResponse
     */
    override suspend fun deactivateAccount(request: DeactivateAccountRequest): LibResult<DeactivateAccountResponse> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                CustomerApi.deactivate(
                        config,
                        sessionId,
                        request
                )
                        .toLibResult(DeactivateAccountResponse.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'refreshProfile' inside [ProfileHttp].
     * @return Returns ProfileRefresh with the profile id
     */
    override suspend fun refreshProfile(): LibResult<ProfileRefresh> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                ProfileHttp.refreshProfile(config, sessionId)
                        .map { profileId -> ProfileRefresh(profileId) }
                        .toLibResult(ProfileRefresh.serializer())
                        .throwOnError()
            }

    /**
     * Calls the refreshLoginParameters function in [TokenRefreshmentManager] with the given config and the
     * refresh token of the currently loaded Session.
     * @return The refreshed login parameters.
     */
    override suspend fun refreshToken(): LibResult<LoginParameters> =
            unsafeCall {
                val config = requireEnabledConfig()
                val accountId = requireAccountId()
                refreshmentManager.requestRefreshedLoginParameters(config, accountId)
                        .toLibResult(LoginParameters.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function 'getSessionInfo' of [IdVerificationHttp] with the given config, the session id
     * and the id of the requested Id Verification Session.
     * @param request [GetIdVerificationSessionRequest]
     * @return The session info result.
     */
    override suspend fun getIdVerificationSessionInfo(request: GetIdVerificationSessionRequest): LibResult<GetIdVerificationSessionResponse> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                IdVerificationHttp.getSessionInfo(config, sessionId, request.sessionId)
                        .toLibResult(GetIdVerificationSessionResponse.serializer())
                        .throwOnError()
            }

    /**
     * Returns config.
     * @return [LibResult.value] will contain the currently loaded config
     */
    override fun getConfig(): LibResult<Configuration> =
        LibResult.success(config, Configuration.serializer())

    /**
     * Calls the function 'getSessionInfos' of [IdVerificationHttp] with the given config and session id.
     * @return The session infos result.
     */
    override suspend fun getIdVerificationSessionInfos(): LibResult<List<GetIdVerificationSessionResponse>> =
        unsafeCall {
            val config = requireEnabledConfig()
            val sessionId = requireSessionId()
            return@unsafeCall IdVerificationHttp.getSessionInfos(config, sessionId)
                    .toLibResult(ListSerializer(GetIdVerificationSessionResponse.serializer()))
                    .throwOnError()
        }

    /**
     * Calls the function 'getUserInfo' of [OAuth2] with the OAuth config of the current [Configuration]
     * and the session id.
     * @return The OpenIdUserInfo object or an error.
     */
    override suspend fun requestOpenIdUserInfo(): LibResult<OpenIdUserInfo> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                return@unsafeCall OAuth2.getUserInfo(config.oauthConfig, sessionId)
                        .toLibResult(OpenIdUserInfo.serializer())
                        .throwOnError()
            }

    /**
     * Calls the function "confirmMarketing" of [CustomerApi] with the [Configuration], the session id and
     * the request.
     *
     * @param request The marketing confirmation request.
     * @return A [ConfirmMarketingResponse] indicating the result of the confirmation.
     */
    override suspend fun confirmMarketing(request: ConfirmMarketingRequest): LibResult<ConfirmMarketingResponse> =
            unsafeCall {
                val config = requireEnabledConfig()
                val sessionId = requireSessionId()
                CustomerApi.confirmMarketing(
                        config,
                        sessionId,
                        request
                )
                        .toLibResult(ConfirmMarketingResponse.serializer())
                        .throwOnError()
            }
}
