/*
 * Holds the single Json instance used by the controller types.
 */
package app.controller

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

object JsonConfig {
    @OptIn(ExperimentalSerializationApi::class)
    val json = Json {
        // Null properties are omitted when encoding, and absent nullable fields decode as null.
        explicitNulls = false
    }
}
