/*
 * Serializable request body naming the one homezone to disable.
 */
package homezone.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

/**
 * The SerialName string below, not the Kotlin class name, names this type in serialized output.
 */
@UpperCaseApi
@Serializable
@SerialName("net.belteria.ticketing.http.model.shop.homezones.DisableHomezone.Payload")
data class DisableHomezonePayload(val homezoneIdentifier: String) {
    override fun toString(): String = "Payload(homezoneIdentifier=$homezoneIdentifier)"

    companion object
}
