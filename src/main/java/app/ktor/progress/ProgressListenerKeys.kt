/*
 * Declares the two attribute keys that hold a request's progress listeners, and the helper that
 * gives a response a body which reports progress while it is read.
 */
package app.ktor.progress

import io.ktor.client.call.wrapWithContent
import io.ktor.client.content.ProgressListener
import io.ktor.client.statement.HttpResponse
import io.ktor.client.utils.observable
import io.ktor.http.contentLength
import io.ktor.util.AttributeKey

val uploadProgressKey =
    AttributeKey<ProgressListener>("UploadProgressListenerAttributeKey")
val downloadProgressKey =
    AttributeKey<ProgressListener>("DownloadProgressListenerAttributeKey")

/**
 * Wrap http response with progress handling to new response
 */
fun HttpResponse.wrapWithProgress(
    listener: ProgressListener
): HttpResponse =
    content.observable(coroutineContext, contentLength(), listener)
        .let {
            // The total passed to the listener is the Content-Length header, which is null when
            // the response has none.
            call.wrapWithContent(it).response
        }
