// Stand-in for the personalization server's ticket services that ticketing calls (below /personalization):
// the OData `Ticket` (favourites Usage 0, saved external products Usage 2), `TicketProperty` and
// `TicketEntitlement` sets and the multipart entitlement upload, kept in memory per bearer token; and for
// the tariff-region GIS service (below /gis/), which answers a WFS feature query for "net:zone" ids with one
// square area per tariff zone (the zones of TariffRoutes). Ticketing's init config points here:
// personalizationBackend.baseUrl = "$BACKEND/personalization", efaBackend.tariffRegionGISUrl = "$BACKEND/gis/wfs".
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.Base64

class TicketPersonalizationRoutes : Routes("/personalization") {
    private class Entitlement(val id: Long, val annotation: String?, val documents: List<String>, val created: String, val usage: Int = 0)
    private class User(val id: Long) {
        val tickets = mutableListOf<JsonObject>()
        val entitlements = mutableListOf<Entitlement>()
    }

    private val users = mutableMapOf<String, User>()
    private var nextId = 1L

    override fun handle(request: Request): Response = synchronized(this) {
        val user = request.bearer?.let { users.getOrPut(it) { User(nextId++) } } ?: return Response.text(401, "No bearer token")
        val path = request.path.removePrefix(prefix).removeSuffix("/")
        when {
            path == "/OData/Ticket" && request.method == "GET" -> tickets(user, request.query)
            path == "/OData/Ticket" && request.method == "POST" ->
                Response.json(201, JsonObject(request.json().jsonObject + ("Id" to JsonPrimitive(nextId++))).also { user.tickets += it })
            path.startsWith("/OData/Ticket(") && request.method == "DELETE" -> {
                val id = path.removePrefix("/OData/Ticket(").removeSuffix(")").toLongOrNull()
                if (user.tickets.removeIf { it.id == id }) Response.empty(204) else Response.text(404, "No ticket $id")
            }
            path == "/OData/TicketProperty" && request.method == "POST" -> {
                val property = JsonObject(request.json().jsonObject + ("Id" to JsonPrimitive(nextId++)))
                val ticketId = property["TicketId"]?.jsonPrimitive?.long
                val index = user.tickets.indexOfFirst { it.id == ticketId }
                if (index < 0) return Response.text(404, "No ticket $ticketId")
                val properties = user.tickets[index]["TicketProperty"]?.jsonArray.orEmpty()
                user.tickets[index] = JsonObject(user.tickets[index] + ("TicketProperty" to JsonArray(properties + property)))
                Response.json(201, property)
            }
            path == "/OData/TicketEntitlement" && request.method == "GET" -> entitlements(user, request.query)
            path == "/TicketEntitlement" && request.method == "POST" -> upload(user, request)
            else -> Response.text(404, "No personalization route ${request.method} ${request.path}")
        }
    }

    private val JsonObject.id get() = this["Id"]?.jsonPrimitive?.long

    /** `$filter=(Usage eq N)`, `$orderby=Created asc|desc`, `$expand=TicketProperty`, `$count=true`. */
    private fun tickets(user: User, query: Map<String, String>): Response {
        // Only a "Usage eq N" clause is taken from $filter, and any other condition in it is
        // ignored, whereas an OData service applies the whole filter expression. Without such a
        // clause, all of the user's tickets are returned.
        val usage = query["\$filter"]?.let { Regex("""Usage eq (\d+)""").find(it)?.groupValues?.get(1) }
        var list = user.tickets.filter { usage == null || it["Usage"]?.jsonPrimitive?.content == usage }
            .sortedWith(compareBy({ it["Created"]?.jsonPrimitive?.content }, { it.id }))
        // $orderby only sets the direction here. Whatever property it names, the list stays sorted
        // by Created and then Id, whereas OData sorts by the property named.
        if (query["\$orderby"]?.endsWith("desc") == true) list = list.reversed()
        if (query["\$expand"]?.contains("TicketProperty") != true) list = list.map { JsonObject(it - "TicketProperty") }
        // $skip is applied, but $top is ignored, so every remaining ticket is returned. As in
        // OData, the count covers all matching tickets before paging.
        return odata(list.drop(query["\$skip"]?.toIntOrNull() ?: 0), if (query["\$count"] == "true") list.size else null)
    }

    /** `$filter=(Usage eq N) and (ID eq M)`; `$expand=Ticket[,EntitlementDocument]`. */
    private fun entitlements(user: User, query: Map<String, String>): Response {
        val filter = query["\$filter"].orEmpty()
        val usage = Regex("""Usage eq (\d+)""").find(filter)?.groupValues?.get(1)?.toInt()
        val id = Regex("""ID eq (\d+)""").find(filter)?.groupValues?.get(1)?.toLong()
        val expand = query["\$expand"].orEmpty().split(',')
        // Only "Usage eq N" and "ID eq M" are read from $filter. $orderby, $skip and $top are not
        // applied, and $count=true never adds @odata.count, unlike an OData service.
        return odata(user.entitlements.filter { (id == null || it.id == id) && (usage == null || it.usage == usage) }.map { e ->
            buildJsonObject {
                put("Id", e.id); put("UserId", user.id); put("Annotation", e.annotation); put("Created", e.created)
                put("Approved", false); put("Usage", e.usage); put("Status", 1)
                if ("Ticket" in expand) put("Ticket", JsonArray(user.tickets.filter { it["TicketEntitlementId"]?.jsonPrimitive?.content == "${e.id}" }))
                if ("EntitlementDocument" in expand) putJsonArray("EntitlementDocument") { e.documents.forEach { add(buildJsonObject { put("Document", it) }) } }
            }
        }, null)
    }

    /** Multipart: an optional "Annotation" part (JSON) and "files" parts; one pending entitlement per upload. */
    private fun upload(user: User, request: Request): Response {
        val parts = multipart(request)
        val files = parts.filter { it.first == "files" }.map { Base64.getEncoder().encodeToString(it.second) }
        if (files.isEmpty()) return Response.json(200, buildJsonObject {
            putJsonObject("Error") { put("Subject", "Bad Request"); put("Message", "No files"); put("MessageId", 3001) }
        })
        val annotation = parts.firstOrNull { it.first == "Annotation" }?.second?.toString(Charsets.UTF_8)
        val entitlement = Entitlement(nextId++, annotation, files, Instant.now().toString())
        user.entitlements += entitlement
        return Response.json(200, buildJsonObject { putJsonArray("Ids") { add(entitlement.id) } })
    }

    /** The (name, bytes) of each part of a multipart/form-data body. */
    private fun multipart(request: Request): List<Pair<String, ByteArray>> {
        val boundary = ("\r\n--" + request.headers["content-type"].orEmpty().substringAfter("boundary=").trim('"')).toByteArray()
        val body = "\r\n".toByteArray() + request.body
        val starts = generateSequence(indexOf(body, boundary, 0)) { indexOf(body, boundary, it + 1) }.toList()
        return starts.zipWithNext { a, b -> body.copyOfRange(a + boundary.size + 2, b) }.map { part ->
            val end = indexOf(part, "\r\n\r\n".toByteArray(), 0)!!
            val name = Regex("""name="?([^";\r\n]+)"?""").find(String(part, 0, end, Charsets.UTF_8))!!.groupValues[1]
            name to part.copyOfRange(end + 4, part.size)
        }
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int? =
        (from..bytes.size - pattern.size).firstOrNull { i -> pattern.indices.all { bytes[i + it] == pattern[it] } }

    private fun odata(values: List<JsonElement>, count: Int?) = Response.json(200, buildJsonObject {
        put("@odata.context", "\$metadata"); count?.let { put("@odata.count", it) }; put("value", JsonArray(values))
    })
}

class TariffGisRoutes : Routes("/gis/") {
    /** A WFS GetFeature query as JSON: `featureIds` "net:zone"; zone N is a square of 0.1° at N/100 degrees east. */
    override fun handle(request: Request): Response {
        val ids = request.json().jsonObject["featureIds"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
        return Response.json(200, buildJsonObject {
            putJsonArray("features") {
                ids.mapNotNull { id -> id.substringAfter(':').toIntOrNull()?.let { id to it } }.forEach { (id, zone) ->
                    val x = 8.0 + zone / 100 * 0.1
                    add(buildJsonObject {
                        putJsonObject("geometry") {
                            put("type", "Polygon")
                            putJsonArray("coordinates") { addJsonArray { listOf(0 to 0, 1 to 0, 1 to 1, 0 to 1, 0 to 0).forEach { (dx, dy) -> add(point(x + dx * 0.1, 49.0 + dy * 0.1)) } } }
                        }
                        putJsonObject("properties") {
                            put("class", "TariffZone"); put("gisLayer", "TariffRegion"); put("gisId", zone); put("drawClass", 1)
                            put("sortKey", zone); putJsonArray("name") { add("Zone $zone (${id.substringBefore(':')})") }
                            put("center", point(x + 0.05, 49.05)); put("niveau", 0); put("zIndex", 1)
                        }
                    })
                }
            }
        })
    }

    private fun point(x: Double, y: Double) = buildJsonArray { add(x); add(y) }
}
