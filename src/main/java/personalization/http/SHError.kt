package personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sample error object:
 * ```
 * "error": {
 *         "subject": "Bad Request",
 *         "message": "Cannot add user profile category '999'. Not recognized.",
 *         "messageId": 17000
 *     }
 * ```
 */
@Serializable
@SerialName("net.belteria.personalization.http.HTTP.SHError")
internal data class SHError(
    val subject: String,
    val message: String,
    val messageId: Int,
)
