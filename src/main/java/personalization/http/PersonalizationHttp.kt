/*
 * Builds one shared Ktor HTTP client and the JSON settings it uses. Requests go through logging,
 * JSON content negotiation and default headers. The default-request block reads context, so
 * context must be assigned before requests are made.
 */
package personalization.http

import io.ktor.client.HttpClient
import app.logging.Logger
import app.logging.LoggerFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import app.device.DeviceInfo
import app.device.Environment
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import personalization3.NoCapitalization
import personalization3.SnakeCase
import personalization3.toSnakeCase
import io.ktor.http.userAgent
import io.ktor.serialization.kotlinx.json.json
import io.ktor.http.HttpHeaders

/**
 * Reading this before assignment throws UninitializedPropertyAccessException.
 */
lateinit var context: Environment

/**
 * Created on the first log call, not when the file loads.
 */
val logger: Logger by lazy {
    LoggerFactory.logger("Ktor")
}

// JSON names start with a capital letter unless the class asks for no capitalization or snake case.
val json = Json{
    // Unknown response fields are skipped instead of failing decoding.
    ignoreUnknownKeys = true
    isLenient = false
    // Properties still holding their default value are left out of encoded bodies.
    encodeDefaults = false
    // Annotations are read from the class descriptor, so one class annotation covers all its
    // properties; for example, userId becomes UserId by default.
    namingStrategy = JsonNamingStrategy { descriptor, _, serialName ->
        if (descriptor.annotations.any { it is NoCapitalization }) {
            serialName
        } else if (descriptor.annotations.any { it is SnakeCase }) {
            serialName.toSnakeCase()
        } else if (serialName.isNotEmpty()) {
            serialName.replaceFirstChar { it.uppercaseChar() }
        } else {
            serialName
        }
    }
}

/**
 * Without this, the JVM name would clash with the getter generated for client.
 */
@JvmName("sharedClient")
fun getClient(): HttpClient = client

val client = HttpClient {
    followRedirects = true
    // Non-2xx responses throw instead of returning.
    expectSuccess = true

    install(Logging) {
        logger = object : io.ktor.client.plugins.logging.Logger {
            override fun log(message: String) {
                personalization.http.logger.debug { message }
            }
        }
        // ALL logs headers and bodies, with the Authorization value masked.
        level = LogLevel.ALL
        sanitizeHeader { header -> header.equals(HttpHeaders.Authorization, ignoreCase = true) }
    }

    install(ContentNegotiation) {
        json(json)
    }

    install(DefaultRequest) {

        val deviceInfo = DeviceInfo(context)

        userAgent("net.belteria.personalization/4.0.3 ${deviceInfo.packageName}/${deviceInfo.appVersion}")

        // Appended to every request.
        headers.append("x-belteria-api", "2.0")

    }

}
