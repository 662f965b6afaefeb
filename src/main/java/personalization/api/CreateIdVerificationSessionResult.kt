/*
 * Holds the id and URL of a newly created ID verification session; both fields must be present to
 * decode.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.CreateIdVerificationSession.Result")
data class CreateIdVerificationSessionResult(
    public val id: String,
    public val sessionUrl: String,
) {
    /**
     * Prints under the short name Result and includes the full session URL.
     */
    override fun toString(): String = "Result(id=$id, sessionUrl=$sessionUrl)"
}
