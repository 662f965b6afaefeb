// Stand-in for the app's backend servers (they can't be reached from here): one small HTTP server on
// 127.0.0.1 with a free port, one path prefix per backend, state in memory. Each part adds its routes.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class Backend : AutoCloseable {
    /** The routes of each backend; a new server starts with empty state. */
    private val routes: List<Routes> = listOf(
        BundleRoutes(),
        CiboRoutes(),
        EfaRoutes(),
        IdentityRoutes(),
        PaymentRoutes(),
        ProductListRoutes(),
        PushRoutes(),
        ShopRoutes(),
        TariffGisRoutes(),
        TariffRoutes(),
        TicketPersonalizationRoutes(),
        TrackingRoutes(),
    )

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange -> exchange.use { serve(it) } }
        start()
    }

    /** The base URL that the plugins' init calls receive. */
    val baseUrl = "http://127.0.0.1:${server.address.port}"

    /** Every request served, in order, as "METHOD /path". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    private fun serve(exchange: HttpExchange) {
        val request = Request(
            exchange.requestMethod,
            exchange.requestURI.path,
            exchange.requestURI.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.associate {
                val (key, value) = (it.split('=', limit = 2) + "")
                URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            } ?: emptyMap(),
            exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
            exchange.requestBody.readBytes(),
        )
        log += "${request.method} ${request.path}"
        val response = try {
            routes.firstOrNull { request.path.startsWith(it.prefix) }?.handle(request)
                ?: Response.text(404, "No route for ${request.method} ${request.path}")
        } catch (e: Exception) {
            Response.text(400, e.message ?: e.toString())
        }
        exchange.responseHeaders.add("Content-Type", response.contentType)
        response.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        if (response.body.isNotEmpty()) exchange.responseBody.write(response.body)
    }

    override fun close() = server.stop(0)
}

/** The routes of one backend, below [prefix]. */
abstract class Routes(val prefix: String) {
    abstract fun handle(request: Request): Response
}

class Request(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    /** Header names in lower case. */
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    val text: String get() = String(body, Charsets.UTF_8)
    fun json(): JsonElement = Json.parseToJsonElement(text)

    /** The token of an `Authorization: Bearer …` header. */
    val bearer: String? get() = headers["authorization"]?.removePrefix("Bearer ")?.trim()
}

class Response(val status: Int, val body: ByteArray, val contentType: String, val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(status: Int, body: JsonElement) = Response(status, body.toString().toByteArray(), "application/json")
        fun text(status: Int, body: String) = Response(status, body.toByteArray(), "text/plain; charset=utf-8")
        fun empty(status: Int) = Response(status, ByteArray(0), "text/plain")
    }
}
