/*
 * Serializable record holding a key, a name and an integer type.
 */
package push.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Type defaults to 0, so input lacking a Type field still decodes.
 */
@Serializable
@SerialName("net.belteria.push.data.SimpleOdv")
data class SimpleOdv(
    @SerialName("Key") val key: String,
    @SerialName("Name") val name: String,
    @SerialName("Type") val type: Int = 0
)
