// Stand-in for the trip planner (EFA) below /efa: the navigation's configured EFA URL is "<backend>/efa".
// No trip planner is rebuilt here. XML_TRIP_REQUEST2 answers with one journey through the request's own
// places (origin, via stops, destination): one leg between each two, five minutes a leg from the
// requested time (itdDate/itdTime, read in Europe/Berlin, the tariff region's zone, as a trip planner of
// that region does) or from now; a leg between two stops is a bus ride, any other a walk. A place sent
// as "coord:LON:LAT:…" carries that coordinate. RJSON_GETRTFORTRIP_REQUEST returns
// the posted journey with its planned times as estimated ones, so it keeps its stops.
// Below /navigation/bundle the tracking bundles that navigation uploads are kept.
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class EfaRoutes : Routes("/efa") {
    override fun handle(request: Request): Response = when (request.path.removePrefix(prefix)) {
        "/XML_TRIP_REQUEST2" -> Response.json(200, tripResponse(request.query))
        "/RJSON_GETRTFORTRIP_REQUEST" -> Response.json(200, withEstimatedTimes(request.json()))
        else -> Response.text(404, "No trip planner route ${request.path}")
    }

    private fun tripResponse(query: Map<String, String>): JsonObject {
        val viaKeys = query.keys.filter { it.startsWith("name_via") }.sortedBy { it.removePrefix("name_via").toIntOrNull() ?: 0 }
        val places = listOf("origin").map { query.getValue("name_$it") to query["type_$it"] } +
            viaKeys.map { query.getValue(it) to query["type_" + it.removePrefix("name_")] } +
            listOf(query.getValue("name_destination") to query["type_destination"])
        val start = query["itdDate"]?.let { date ->
            LocalDateTime.parse(date + (query["itdTime"] ?: "0000"), DateTimeFormatter.ofPattern("yyyyMMddHHmm")).atZone(ZoneId.of("Europe/Berlin")).toInstant()
        } ?: Instant.now()
        val legs = places.zipWithNext().mapIndexed { i, (from, to) ->
            val departure = start.plusSeconds(300L * i)
            val origin = place(from.first, from.second, departure)
            val destination = place(to.first, to.second, departure.plusSeconds(300))
            val ride = coordinate(from.first) == null && coordinate(to.first) == null
            buildJsonObject {
                put("origin", origin)
                put("destination", destination)
                put("transportation", if (ride) buildJsonObject {
                    put("id", "stand-in:bus:$i"); put("name", "Bus")
                    put("product", buildJsonObject { put("id", i); put("type", 5) })
                } else buildJsonObject { put("product", buildJsonObject { put("type", 100) }) })
                if (ride) put("stopSequence", JsonArray(listOf(origin, destination)))
                val coords = listOfNotNull(coordinate(from.first), coordinate(to.first))
                if (coords.size == 2) put("coords", JsonArray(coords))
            }
        }
        return buildJsonObject { put("journeys", buildJsonArray { add(buildJsonObject { put("legs", JsonArray(legs)) }) }) }
    }

    private fun place(id: String, type: String?, time: Instant) = buildJsonObject {
        put("id", id); put("name", id); put("type", if (coordinate(id) == null) "stop" else type ?: "any")
        coordinate(id)?.let { put("coord", it) }
        put("arrivalTimePlanned", time.toString()); put("departureTimePlanned", time.toString())
    }

    /** The [lat, lon] of a place sent as "coord:LON:LAT:FORMAT". */
    private fun coordinate(id: String): JsonArray? = id.split(':').takeIf { it[0] == "coord" && it.size >= 3 }
        ?.let { JsonArray(listOf(JsonPrimitive(it[2].toDouble()), JsonPrimitive(it[1].toDouble()))) }

    private fun withEstimatedTimes(element: JsonElement): JsonElement = when (element) {
        is JsonObject -> JsonObject(element.mapValues { withEstimatedTimes(it.value) } +
            listOf("departure", "arrival").mapNotNull { kind ->
                element["${kind}TimePlanned"]?.takeIf { it is JsonPrimitive }?.let { "${kind}TimeEstimated" to it }
            })
        is JsonArray -> JsonArray(element.map { withEstimatedTimes(it) })
        else -> element
    }
}

class BundleRoutes : Routes("/navigation") {
    /** The uploaded tracking bundles, in order. */
    val bundles: MutableList<JsonObject> = java.util.Collections.synchronizedList(mutableListOf())

    override fun handle(request: Request): Response =
        if (request.path == "$prefix/bundle" && request.method == "POST") {
            bundles += request.json().jsonObject
            Response.empty(204)
        } else Response.text(404, "No bundle route ${request.path}")
}
