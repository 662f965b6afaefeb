/*
 * Exception for a bad HTTP response; the message includes the response and its cached body text.
 */
package app.ktor.progress

import io.ktor.client.statement.HttpResponse

open class BadResponseException(
    @Transient val response: HttpResponse,
    cachedResponseText: String
) : IllegalStateException("Bad response: $response. Text: \"$cachedResponseText\"")
