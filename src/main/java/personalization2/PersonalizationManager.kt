package personalization2

import data.LibResult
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
import personalization.api.LoginParameters
import personalization.api.OpenIdUserInfo
import personalization.api.Profile
import personalization.api.ProfileRefresh
import personalization.api.ProfileUpdateResult
import personalization.api.UpdateProfileRequest
import personalization.api.UserStatus

/**
 * The personalization library's calls: login session, profile, account, marketing consent and ID
 * verification. Every call answers with a [LibResult].
 */
public interface PersonalizationManager {
    /** Exchanges the authorization code (with its PKCE verifier) for tokens and stores them. */
    public suspend fun login(username: String, password: String): LibResult<LoginParameters>
    public fun getSession(): LibResult<LoginParameters>
    public suspend fun refreshToken(): LibResult<LoginParameters>
    public suspend fun requestOpenIdUserInfo(): LibResult<OpenIdUserInfo>
    public fun logout()
    /** Drops the cached profile data; the session stays. */
    public fun clearCache()
    public fun getConfig(): LibResult<Configuration>

    public suspend fun requestUserProfile(): LibResult<Profile>
    public suspend fun createProfile(request: CreateProfileRequest): LibResult<CreateProfileResponse>
    public suspend fun updateProfile(request: UpdateProfileRequest): LibResult<ProfileUpdateResult>
    public suspend fun refreshProfile(): LibResult<ProfileRefresh>
    public suspend fun changePassword(request: ChangePasswordRequest): LibResult<ChangePasswordResponse>
    public suspend fun changeSecurityQuestion(userId: String, parameter: ChangeSecurityQuestionParameter): LibResult<Unit>

    public suspend fun canDeleteUserProfile(): LibResult<CanDeleteUserProfileResult>
    public suspend fun deactivateAccount(request: DeactivateAccountRequest): LibResult<DeactivateAccountResponse>
    public suspend fun deleteUserProfile(request: DeleteUserProfileRequest): LibResult<DeleteUserProfileResponse>

    public suspend fun requestUserStatus(): LibResult<UserStatus>
    public suspend fun confirmMarketing(request: ConfirmMarketingRequest): LibResult<ConfirmMarketingResponse>

    public suspend fun createIdVerificationSession(request: CreateIdVerificationSessionRequest): LibResult<CreateIdVerificationSessionResult>
    public suspend fun getIdVerificationSessionInfo(request: GetIdVerificationSessionRequest): LibResult<GetIdVerificationSessionResponse>
    public suspend fun getIdVerificationSessionInfos(): LibResult<List<GetIdVerificationSessionResponse>>
    public suspend fun deleteIdVerificationSessionInfo(request: DeleteIdVerificationSessionRequest): LibResult<Unit>

    public fun dispose() {}
}
