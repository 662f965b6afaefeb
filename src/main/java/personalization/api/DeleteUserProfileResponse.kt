/*
 * Outcome of a profile deletion request.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.DeleteUserProfile.Response")
data class DeleteUserProfileResponse(
    val deleted: Boolean?,
    val subjectId: String?,
    val succeeded: Boolean?
) {
    override fun toString(): String =
        "Response(deleted=$deleted, subjectId=$subjectId, succeeded=$succeeded)"
}
