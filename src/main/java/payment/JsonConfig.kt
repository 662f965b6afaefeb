/*
 * Holds two shared Json setups that both skip unknown keys, accept lenient input and leave out
 * properties still equal to their defaults. prettyJson also indents output by two spaces and
 * renames every property.
 */
package payment

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

@OptIn(ExperimentalSerializationApi::class)
internal object JsonConfig {
    val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
    }

    val prettyJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        encodeDefaults = false
        // Only the first letter is uppercased, so a property serialized as "code" appears as
        // "Code" and "tag" as "Tag". An empty name is kept as it is, which avoids indexing into an
        // empty string.
        namingStrategy = JsonNamingStrategy { _, _, serialName ->
            // Capitalize only the first letter of the serial name
            if (serialName.isNotEmpty()) {
                serialName[0].uppercaseChar() + serialName.substring(1)
            } else {
                serialName
            }
        }
        prettyPrint = true
        prettyPrintIndent = "  "
    }
}
