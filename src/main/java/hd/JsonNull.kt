/*
 * The single JSON null value, whose content is the text null.
 */
package hd

import kotlinx.serialization.Serializable

@Serializable(with = JsonNullSerializer::class)
public object JsonNull : JsonPrimitive() {
    override val content: String = "null"
        get() = field
}
