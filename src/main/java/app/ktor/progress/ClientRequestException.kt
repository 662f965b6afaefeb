/*
 * Bad-response exception whose message names the request method, URL and status along with the
 * cached body text.
 */
package app.ktor.progress

import io.ktor.client.statement.HttpResponse

class ClientRequestException(
    response: HttpResponse,
    cachedResponseText: String
) : BadResponseException(response, cachedResponseText) {
    override val message: String = "Client request(${response.call.request.method.value} " +
            "${response.call.request.url}) invalid: ${response.status}. Text: \"$cachedResponseText\""
}
