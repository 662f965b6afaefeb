package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The deactivate an account response.
 */
@Serializable
@SerialName("net.belteria.personalization.api.DeactivateAccount.Response")
public data class DeactivateAccountResponse(
    /**
     * True if the user is authenticated; False if the user is not authenticated.
     */
    public val authenticated: Boolean?,
    /**
     * True if the account is successfully deactivated.
     */
    public val deactivated: Boolean?,
    /**
     * The subject identifier.
     */
    public val subjectId: String?,
    /**
     * A boolean flag to denote the success of the request.
     */
    public val succeeded: Boolean?
) {
    /**
     * Each field is nullable but has no default, so with default Json settings every key must
     * still be present when decoded. Its value may be null.
     */
    override fun toString(): String =
        "Response(authenticated=$authenticated, deactivated=$deactivated, subjectId=$subjectId, succeeded=$succeeded)"
}
