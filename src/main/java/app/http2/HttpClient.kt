package app.http2

import app.logging.LoggerFactory
import app.settings.Settings.EFASettings
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlin.time.Duration.Companion.seconds
import xml.request.TripRequest2

/** HTTP client instance */
val client = HttpClient {
    // Non-2xx responses throw instead of returning, so callers map failures in their catch blocks.
    expectSuccess = true
    followRedirects = true

    install(Logging) {
        logger = object : Logger {
            override fun log(message: String) {
                LoggerFactory.logger.log { message }
            }
        }

        // ALL logs headers and bodies of every request and response.
        level = LogLevel.ALL
    }

    install(ContentNegotiation) {
        json(Json {
            // Unknown server fields are skipped rather than failing deserialization.
            ignoreUnknownKeys = true
            isLenient = true
        })
    }

    install(HttpTimeout) {
        // 5 seconds = 5000 ms for the whole request; exceeding it throws
        // HttpRequestTimeoutException.
        requestTimeoutMillis = 5.seconds.inWholeMilliseconds
    }
}

/**
 * Configure the [TripRequest2] with values from the set [EFASettings] object.
 * @param request [TripRequest2] object that will be configured
 * @param settings From where the EFA config values are taken
 **/
internal fun configure(request: TripRequest2, settings: EFASettings) {
    with(request) {
        // Set the stored values
        applyOptions(this, settings)
    }
}

/**
 * Apply all the stored EFA options to the request
 *
 * @param request [TripRequest2] object that will be configured
 * @param settings [EFASettings] object from where the values are taken
 */
private fun applyOptions(request: TripRequest2, settings: EFASettings) {
    // Every setting overwrites the matching request field, including defaults set before this
    // call.
    with(request) {
        val exclMOT = settings.exclMOT
        excludedMeans = exclMOT

        val changeSpeed = settings.changeSpeed
        this.changeSpeed = changeSpeed

        val useFoot = settings.useProxFootSearch
        this.useProxFootSearch = useFoot

        val sequence = settings.routeType
        this.routeType = sequence

        val noEsc = settings.noSolidStairs
        this.noSolidStairs = noEsc

        val noEscalators = settings.noEscalators
        this.noEscalators = noEscalators

        this.noElevators = settings.noElevators

        this.wheelchair = settings.wheelchair

        val suburban = settings.trITMOTvalue100

        // An empty value leaves trITMOTValues as it was instead of mapping "100" to an empty
        // string.
        if (!suburban.isEmpty()) {
            trITMOTValues = mapOf("100" to suburban)
        }
    }
}
