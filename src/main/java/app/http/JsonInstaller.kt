package app.http

import app.device.json
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json

object JsonInstaller : (ContentNegotiation.Config) -> Unit {

    override fun invoke(install: ContentNegotiation.Config) {
        // Uses the shared json instance from app.device to encode and decode bodies.
        install.json(json)
    }
}
