/*
 * Provides a Ktor client plugin that reports upload and download progress to listeners attached as
 * request attributes. On install it adds a phase after Render in the request pipeline and an
 * interceptor at the After stage of the receive pipeline. Each handler looks up its own key,
 * uploadProgressKey or downloadProgressKey, and swaps in an observed body or response only when
 * that key holds a listener. Requests carrying neither attribute pass through unchanged.
 */
package app.ktor.progress

import io.ktor.client.HttpClient
import io.ktor.client.content.ObservableContent
import io.ktor.client.content.ProgressListener
import io.ktor.client.plugins.HttpClientPlugin
import io.ktor.client.request.HttpRequestPipeline
import io.ktor.client.statement.HttpReceivePipeline
import io.ktor.client.statement.HttpResponse
import io.ktor.http.content.OutgoingContent
import io.ktor.util.AttributeKey
import io.ktor.util.pipeline.PipelinePhase

class BodyProgress {

    companion object: HttpClientPlugin<Unit, BodyProgress> {
        /**
         * Handlers are registered only here, once per client this plugin is installed into.
         */
        override fun install(plugin: BodyProgress, scope: HttpClient) {
            plugin.installHandlers(scope)
        }

        /**
         * The plugin has no settings, so the configuration block is never run.
         */
        override fun prepare(
            block: Unit.() -> Unit
        ): BodyProgress {
            return BodyProgress()
        }

        override val key: AttributeKey<BodyProgress> = AttributeKey("BodyProgress")
    }

    private fun installHandlers(scope: HttpClient) {
        //upload
        val phase = PipelinePhase("ObservableContent")

        // Running after Render means the body has already been rendered, which the OutgoingContent
        // cast below depends on.
        scope.requestPipeline.insertPhaseAfter(HttpRequestPipeline.Render, phase)

        scope.requestPipeline.intercept(phase) { body ->
            val listener: ProgressListener =
                context.attributes.getOrNull(uploadProgressKey) ?: return@intercept

            proceedWith(
                ObservableContent(
                    body as OutgoingContent,
                    context.executionContext,
                    listener
                )
            )
        }

        //download
        scope.receivePipeline
            .intercept(HttpReceivePipeline.After) { response: HttpResponse ->
                val listener: ProgressListener =
                    response.call.request.attributes.getOrNull(downloadProgressKey) ?: return@intercept

                // The rest of the receive pipeline sees the wrapped response, so reading its body
                // drives the listener.
                proceedWith(
                    response.wrapWithProgress(listener)
                )
            }
    }
}
