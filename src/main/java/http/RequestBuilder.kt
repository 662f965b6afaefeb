package http

import io.ktor.http.URLBuilder

/** An EFA request's URL: the endpoint, with the query parameters that the request options put. */
class RequestBuilder(private val url: URLBuilder) {
    val params = Params()

    // The forms the request options call.
    fun params(): Params = params
    fun parameters(): Params = params

    fun build(): String = url.buildString()

    inner class Params {
        fun put(name: String, value: String) = url.parameters.set(name, value)
        fun add(name: String, value: String) = put(name, value)
    }
}

/** The name the ticket requests take the builder under. */
typealias ParamBuilder = RequestBuilder
