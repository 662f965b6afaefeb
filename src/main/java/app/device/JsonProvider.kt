package app.device

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json

/** The shared JSON instance. */
@OptIn(ExperimentalSerializationApi::class)
public val json: Json =
    Json {
        // Writes nulls and defaults; tolerates unknown keys and non-strict input on read.
        explicitNulls = true
        encodeDefaults = true
        isLenient = true
        ignoreUnknownKeys = true
    }

/** The shared JSON instance as an object, for callers that name it `JsonProvider.json`. */
public object JsonProvider {
    public val json: Json get() = app.device.json

    @JvmName("jsonInstance")
    public fun getJson(): Json = json
}
