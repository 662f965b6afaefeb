/*
 * Wraps the document type code sent to start an ID verification session.
 */
package personalization.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.personalization.api.CreateIdVerificationSession.Request")
data class CreateIdVerificationSessionRequest(
    private val documentType: Int
) {
    /**
     * Prints under the short name Request, the last segment of the serial name.
     */
    override fun toString(): String = "Request(documentType=$documentType)"
}
