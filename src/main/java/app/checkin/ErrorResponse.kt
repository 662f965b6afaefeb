/*
 * Wraps one Error under the required JSON key Error.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.http.models.ErrorResponse")
data class ErrorResponse(
    @SerialName("Error")
    val error: Error
)
