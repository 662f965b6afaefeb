/*
 * The reply to a profile update; both fields are null when absent.
 */
package personalization.api

import kotlinx.serialization.Serializable

@Serializable
data class ProfileUpdateResult(
    val succeeded: Boolean? = null,
    val subjectId: String? = null,
)
