/*
 * Holds one shared Json instance that keeps nulls and defaults in its output and accepts lenient
 * input.
 */
package app.push

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object JsonProvider {
    private object JsonConfigurer {
        fun configure(builder: JsonBuilder) {
            // The same settings as app.device.JsonProvider.
            builder.explicitNulls = true
            builder.encodeDefaults = true
            builder.isLenient = true
            // Keys in the input that no property matches are skipped instead of making decoding
            // fail.
            builder.ignoreUnknownKeys = true
        }
    }

    val json: Json = Json(builderAction = JsonConfigurer::configure)
}
