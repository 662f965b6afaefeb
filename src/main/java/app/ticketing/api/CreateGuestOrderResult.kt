/*
 * Serializable result holding a redirect URL and an optional log message.
 */
package app.ticketing.api

import kotlinx.serialization.Serializable
import ticketing.shop.LogMessage

@Serializable
data class CreateGuestOrderResult(
    val redirectUrl: String, val logMessage: LogMessage?
)
