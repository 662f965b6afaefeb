/*
 * Serializable key/value pair, both required strings, read from JSON fields Key and Value.
 */
package app.checkin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.http.models.CommonOption")
data class CommonOption(
    @SerialName("Key")
    val key: String,
    @SerialName("Value")
    val value: String
)
