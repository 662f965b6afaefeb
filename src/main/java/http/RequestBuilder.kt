package http

import io.ktor.http.URLBuilder

/** An EFA request's URL: the endpoint, with the query parameters that the request options put. */
class RequestBuilder(private val url: URLBuilder) {
    val params = Params()

    fun build(): String = url.buildString()

    inner class Params {
        fun put(name: String, value: String) = url.parameters.set(name, value)
    }
}
