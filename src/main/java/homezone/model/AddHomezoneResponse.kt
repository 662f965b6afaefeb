/*
 * Serializable result of adding a homezone: a success flag, a message and an integer code.
 */
package homezone.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

@UpperCaseApi
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.homezones.AddHomezone.Response")
data class AddHomezoneResponse(
    val success: Boolean,
    val message: String,
    val code: Int
) {
    override fun toString(): String = "Response(success=$success, message=$message, code=$code)"

    /**
     * The serialization plugin puts the generated serializer() on this companion.
     */
    companion object
}
