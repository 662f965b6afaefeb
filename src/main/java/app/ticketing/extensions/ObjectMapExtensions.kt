/*
 * Flattens a JSON object into an insertion-ordered string map of its primitive values; nested
 * objects and arrays are skipped.
 */
package app.ticketing.extensions

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.toStringMap(): Map<String, String> {
    val map = LinkedHashMap<String, String>()
    for ((key, value) in this) {
        (value as? JsonPrimitive)?.let { map[key] = it.content }
    }
    return map
}
