/*
 * Serializable result of disabling a homezone, with the same three fields as the add response.
 */
package homezone.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

@UpperCaseApi
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.homezones.DisableHomezone.Response")
data class DisableHomezoneResponse(
    val success: Boolean,
    val message: String,
    val code: Int
) {
    /**
     * Prints the bare name Response, so the output does not show which operation replied.
     */
    override fun toString(): String = "Response(success=$success, message=$message, code=$code)"

    companion object
}
