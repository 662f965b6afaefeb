/*
 * Serializable one-field request naming a verification session to look up.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * This serial name, not the Kotlin class name, identifies the type in its serial descriptor.
 */
@Serializable
@SerialName("net.belteria.personalization.api.GetIdVerificationSessionInfo.Request")
data class GetIdVerificationSessionRequest(val sessionId: Long) {
    override fun toString(): String = "Request(sessionId=$sessionId)"
}
