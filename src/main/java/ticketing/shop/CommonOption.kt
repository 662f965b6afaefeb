/*
 * Holds one string key/value pair, serialized under capitalized field names.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Field names "Key" and "Value" come from SerialName, not the property names.
 */
@Serializable
@SerialName("net.example.ticketing.data.shop.CommonOption")
data class CommonOption(
    @SerialName("Key")
    val key: String,
    @SerialName("Value")
    val value: String
) {
    companion object
}
