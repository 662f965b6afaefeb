/*
 * Sets up Ktor content negotiation to use the json instance imported from app.device for request
 * and response bodies.
 */
package app.http

import app.device.json
import io.ktor.client.plugins.contentnegotiation.ContentNegotiationConfig
import io.ktor.serialization.kotlinx.json.json

object JsonInstaller : (ContentNegotiationConfig) -> Unit {

    override fun invoke(install: ContentNegotiationConfig) {
        install.json(json)
    }
}
