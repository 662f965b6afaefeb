/*
 * Wraps the ProfileHttp profile endpoints in suspend methods that return Result, keeping a profile
 * stored under the key "userProfile". startUserProfileRequest reads that key through ProfileCache
 * and, on a miss or when forced, fetches the profile and writes the successful value through
 * StorageFacade. canDeleteUserProfile builds on it to obtain the profile id. A successful
 * security-question change and every deletion request remove the stored profile. The status
 * request turns a user-not-found failure into a default status.
 */
package personalization3

import parser.JsonParser
import personalization.api.CanDeleteUserProfileResult
import personalization.api.ChangePasswordRequest
import personalization.api.ChangePasswordResponse
import personalization.api.ChangeSecurityQuestionParameter
import personalization.api.DeleteUserProfileResponse
import personalization.api.LibError
import personalization.api.Profile
import personalization.api.UserStatus
import personalization.http.ProfileHttp
import personalization2.Configuration

class UserProfileManager {

    /**
     * Gets the profile, cached or fetched, and takes its id, then asks the server whether deletion
     * is allowed. That id is sent as userId, and the userId parameter is sent as the access token.
     */
    suspend fun canDeleteUserProfile(
        configuration: Configuration,
        userId: String
    ): Result<CanDeleteUserProfileResult> {
        val userProfileRequestResult = startUserProfileRequest(configuration, userId)
        // mapCatching turns the ErrorException thrown for a missing id into a failed Result, so
        // the caller gets that failure instead of an exception.
        val profileIdResult = userProfileRequestResult.mapCatching { profile ->
            profile.id ?: throw ErrorException(LibError.noProfileId())
        }

        return when (val exception = profileIdResult.exceptionOrNull()) {
            null -> {
                // getOrThrow cannot throw here, because exceptionOrNull is null only when the
                // result succeeded.
                ProfileHttp.canDeleteUserProfile(
                    config = configuration,
                    userId = profileIdResult.getOrThrow(),
                    accessToken = userId
                )
            }
            else -> {
                // Any lookup failure, such as a failed fetch or a missing id, is returned
                // unchanged and no deletion check is made.
                Result.failure(exception)
            }
        }
    }

    suspend fun changePassword(
        configuration: Configuration,
        userId: String,
        changePasswordRequest: ChangePasswordRequest
    ): Result<ChangePasswordResponse> {
        val changePasswordResult = ProfileHttp.changePassword(
            config = configuration,
            accessToken = userId,
            request = changePasswordRequest
        )

        return changePasswordResult
    }

    suspend fun changeSecurityQuestion(
        configuration: Configuration,
        accessToken: String,
        userId: String,
        changeSecurityQuestionParameter: ChangeSecurityQuestionParameter
    ): Result<Unit> {
        val changeSecurityQuestionResult = ProfileHttp.changeSecurityQuestion(
            config = configuration,
            accessToken = accessToken,
            userId = userId,
            parameter = changeSecurityQuestionParameter
        )

        // The cached profile is outdated after a successful change
        changeSecurityQuestionResult.onSuccess {
            StorageFacade.removeValue(
                key = "userProfile"
            )
        }

        return changeSecurityQuestionResult
    }

    suspend fun startDeleteUserProfileRequest(
        configuration: Configuration,
        userId: String,
        code: String,
        accessToken: String
    ): Result<DeleteUserProfileResponse> {
        // The stored profile is removed before the request is sent, so it is gone even when the
        // deletion fails.
        StorageFacade.removeValue(
            key = "userProfile"
        )

        val response = ProfileHttp.deleteUserProfile(
            config = configuration,
            accessToken = accessToken,
            name = userId,
            password = code
        )

        return response
    }

    suspend fun startUserProfileRequest(
        configuration: Configuration,
        userId: String,
        forceUpdate: Boolean = false
    ): Result<Profile> {
        // With forceUpdate true, the cached value is ignored and the profile is always fetched
        // again.
        val cachedUserProfile = ProfileCache.cache().get<Profile>(key = "userProfile")
        when {
            cachedUserProfile != null && !forceUpdate -> {
                return Result.success(value = cachedUserProfile)
            }
        }

        val profileResult = ProfileHttp.getUserProfile(
            config = configuration,
            accessToken = userId
        )

        when {
            // A failed fetch leaves storage untouched and is returned unchanged.
            profileResult.isSuccess -> {
                val profileValue = profileResult.getOrThrow()

                StorageFacade.putValue(
                    key = "userProfile",
                    value = profileValue
                )
            }
        }

        return profileResult
    }

    suspend fun startUserStatusRequest(
        configuration: Configuration,
        userId: String
    ): Result<UserStatus> {
        val userStatus = ProfileHttp.getUserStatus(
            config = configuration,
            accessToken = userId
        )

        return when {
            userStatus.isSuccess -> {
                Result.success(userStatus.getOrThrow())
            }
            else -> {
                // The non-null assertion holds, because this branch runs only when the result is a
                // failure.
                val exception = userStatus.exceptionOrNull()!!
                when {
                    // An unknown user gets a default status with all options disabled
                    exception is ErrorException && exception.error == LibError.userNotFound() -> {
                        // The id comes from parsing userId as JSON and reading its user id as a
                        // Long. A missing id or a non-numeric value throws here instead of
                        // producing a failed Result.
                        val personalId = JsonParser.parse(value = userId).getContent().getUserId()!!.toLong()
                        Result.success(
                            UserStatus(
                                id = personalId,
                                marketResearch = false,
                                newsletter = false,
                                advertisement = false
                            )
                        )
                    }
                    else -> {
                        Result.failure(exception)
                    }
                }
            }
        }
    }
}
