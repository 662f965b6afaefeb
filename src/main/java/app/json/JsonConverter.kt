/*
 * Converts arbitrary Kotlin values into kotlinx.serialization JSON trees, recursing through maps,
 * iterables and arrays; map keys become strings through toString.
 */
package app.json

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun toJsonElement(obj: Any?): JsonElement {
    return when (obj) {
        null -> JsonNull
        is Number -> JsonPrimitive(obj)
        is String -> JsonPrimitive(obj)
        is Boolean -> JsonPrimitive(obj)
        is Map<*, *> -> obj.toJsonObject()
        is Iterable<*> -> JsonArray(obj.map { toJsonElement(it) })
        is Array<*> -> JsonArray(obj.map { toJsonElement(it) })
        else -> JsonPrimitive(obj.toString())
    }
}

fun Map<*, *>.toJsonObject(): JsonObject {
    return JsonObject(map { (key, value) ->
        key.toString() to toJsonElement(value)
    }.toMap())
}
