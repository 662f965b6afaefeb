/*
 * Serializable one-field request that names a verification session to delete.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.DeleteIdVerificationSessionInfo.Request")
data class DeleteIdVerificationSessionRequest(val sessionId: Long) {
    /**
     * For id 42 this prints Request(sessionId=42), not the full class name.
     */
    override fun toString(): String = "Request(sessionId=$sessionId)"
}
