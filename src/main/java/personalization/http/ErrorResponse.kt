package personalization.http

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Sample Error Json
 * ```
 * {
 *     "error": {
 *         "subject": "InsufficientPosition",
 *         "message": "Cannot add user profile category \\u0027870\\u0027. Not recognized.",
 *         "messageId": 17000
 *     }
 * }
 * ```
 */
@Serializable
@SerialName("net.belteria.personalization.http.HTTP.ErrorResponse")
internal data class ErrorResponse(
    val error: SHError
)
