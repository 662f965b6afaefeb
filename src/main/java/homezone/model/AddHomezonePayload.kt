/*
 * Serializable request body carrying the single homezone identifier needed to add a homezone.
 */
package homezone.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

@UpperCaseApi
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.homezones.AddHomezone.Payload")
data class AddHomezonePayload(val homezoneIdentifier: String) {
    /**
     * Prints the short name Payload rather than AddHomezonePayload.
     */
    override fun toString(): String = "Payload(homezoneIdentifier=$homezoneIdentifier)"

    companion object
}
