/*
 * Serializable request body carrying a single string id under the JSON key Id.
 */
package app.payment3

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PriceDetailOrderPayload(@SerialName("Id") val id: String) {
    override fun toString(): String = "Payload(id=$id)"
}
