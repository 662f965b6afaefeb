/*
 * Bad-response exception for server errors; the message names the method, URL, status and cached
 * body text.
 */
package app.ktor.progress

import io.ktor.client.statement.HttpResponse

class ServerErrorException(
    response: HttpResponse,
    cachedResponseText: String
) : BadResponseException(response, cachedResponseText) {
    override val message: String = "Server error(${response.call.request.method.value} " +
            "${response.call.request.url}: ${response.status}. Text: \"$cachedResponseText\""
}
