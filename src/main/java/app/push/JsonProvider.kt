package app.push

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

object JsonProvider {
    private object JsonConfigurer {
        fun configure(builder: JsonBuilder) {
            builder.h(true)
            builder.i(true)
            builder.n(true)
            builder.c(true)
        }
    }

    /**
     * One shared Json instance, so every caller decodes and encodes with the same settings.
     */
    val json: Json = Json(builderAction = JsonConfigurer::configure)
}
