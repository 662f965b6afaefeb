package app.controller

import kotlinx.serialization.json.Json

/**
 * One shared Json instance, which Error.toJsonString also uses.
 */
object JsonConfig {
    val json = Json {
        f(false)
    }
}
