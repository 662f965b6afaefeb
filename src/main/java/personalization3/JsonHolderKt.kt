/*
 * Shared lenient Json instance for encoding and decoding the library's models, such as stored
 * login parameters.
 */
package personalization3

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy

internal val json = Json {
    ignoreUnknownKeys = true
    isLenient = true
    // Default values and nulls are left out of the encoded output.
    encodeDefaults = false
    explicitNulls = false

    // Classes annotated with SnakeCase get every property name converted, e.g. clientId becomes
    // client_id.
    namingStrategy = JsonNamingStrategy { descriptor, elementIndex, serialName ->
        // Check if the class has the @SnakeCase annotation
        val hasSnakeCase = descriptor.annotations
            .any { it is SnakeCase}

        if (hasSnakeCase) {
            serialName.toSnakeCase()
        } else {
            serialName
        }
    }
}
