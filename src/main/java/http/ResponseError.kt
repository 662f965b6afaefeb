/*
 * Represents an error reply read from the JSON fields Subject, Message and MessageId, with
 * equality and hashing based on all three values.
 */
package http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.http.model.ResponseError")
class ResponseError (
    @SerialName("Subject") val subject: String,
    @SerialName("Message") val message: String,
    @SerialName("MessageId") val messageId: Int,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ResponseError) return false

        if (subject != other.subject) return false
        if (message != other.message) return false
        if (messageId != other.messageId) return false

        return true
    }

    /**
     * Combines the three field hashes with the usual multiply-by-31 scheme, so errors that are
     * equal also hash alike.
     */
    override fun hashCode(): Int {
        var result = subject.hashCode()
        result = 31 * result + message.hashCode()
        result = 31 * result + messageId
        return result
    }

    override fun toString(): String {
        return "ResponseError(subject=$subject, message=$message, messageID=$messageId)"
    }
}
