/*
 * Wraps either a successful value with its serializer or a LibError, and renders it as a JSON
 * object string. Results are built only through success or failure. toJson adds a "value" key for
 * a non-Unit value and an "error" key for an error, so a successful Unit result becomes "{}".
 */
package data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import personalization.api.LibError
import personalization3.json

@Serializable
class LibResult<T> private constructor(
    private val value: T? = null,
    val error: LibError? = null,
    private val valueSerializer: KSerializer<T>? = null
) {

    fun toJson(): String {
        return buildJsonObject {
            // Unit results carry no payload and are left out
            if (value != null && value !is Unit) {
                // The non-null assertion relies on success, the only path that sets a value,
                // always supplying its serializer.
                put("value", json.encodeToJsonElement(valueSerializer!!, value))
            }
            if (error != null) {
                put("error", json.encodeToJsonElement(LibError.serializer(), error))
            }
        }.toString()
    }

    companion object {
        fun <T> success(value: T, serializer: KSerializer<T>): LibResult<T> = LibResult(value, null, serializer)
        fun <T> failure(error: LibError): LibResult<T> = LibResult(null, error, null)
    }

}
