/*
 * Serializable hint with optional content, provider code, type and properties; every field
 * defaults to null when missing.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.Hint")
data class Hint(
    val content: String? = null,
    val providerCode: String? = null,
    val type: String? = null,
    val properties: Properties? = null
) {
    /**
     * Nested properties hold only an optional subnet string.
     */
    @Serializable
    @SerialName("net.belteria.efa.model.Hint.Properties")
    data class Properties(val subnet: String? = null)
}
