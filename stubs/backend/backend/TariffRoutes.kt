// Stand-in for the EFA tariff requests that ticketing makes (a tariff server is not rebuilt here): under
// /tariff/XML_<NAME>_REQUEST it answers from a small tariff table of stops, zones, tickets and prices,
// in the RapidJSON shapes that app/ticketing/efa/*Response and efa RelationsForOrigDestResponse read
// (errors as http.ResponseError: Subject, Message, MessageId).
// Price level = number of zones a relation spans (1..3), or the level a request names; price = level price
// times the ticket's factor, or the ticket's one price for all levels (the Deutschlandticket's tariff DTV).
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs

class TariffRoutes : Routes("/tariff/") {
    private class Stop(val id: String, val name: String, val municipality: Int, val zone: Int)
    private class Ticket(val id: String, val name: String, val validity: String, val minutes: Long, val factor: Double,
                         val tariff: String = "VRN", val flatPrice: Double? = null)

    private val authority = "VRN"
    private val zones = listOf(100, 200, 300)
    private val levelPrices = listOf(2.50, 3.40, 4.60)
    private val municipalities = mapOf(1 to "Mannheim", 2 to "Heidelberg", 3 to "Weinheim")
    private val stops = listOf(
        Stop("de:1001", "Hauptbahnhof", 1, 100), Stop("de:1002", "Marktplatz", 1, 100),
        Stop("de:2001", "Bahnhof Nord", 2, 200), Stop("de:3001", "Dorfplatz", 3, 300),
    )
    private val tickets = listOf(
        Ticket("EZ", "Einzelfahrschein", "SINGLE", 90, 1.0),
        Ticket("TK", "Tageskarte", "DAY", 1440, 2.4),
        Ticket("MK", "Monatskarte", "MONTH", 44640, 30.0),
        Ticket("DT-1", "Deutschlandticket", "MONTH", 44640, 0.0, "DTV", 58.0),
    )

    override fun handle(request: Request): Response {
        val q = request.query
        val body = when (request.path.removePrefix(prefix)) {
            "XML_STOPTARIFF_REQUEST" -> obj("tariffs", findStops(q["name_tfs"]).flatMap { stop -> zones.map { stop to it } }.map { (stop, zone) ->
                buildJsonObject { put("priceLevelPublished", "${level(stop.zone, zone)}"); put("relationName", "Zone ${stop.zone} - Zone $zone") }
            })
            "XML_STOPZONE_REQUEST" -> obj("stops", findStops(q["name_szi"]).map { stopJson(it, q["pricelevel"]?.toIntOrNull()) })
            "XML_TARIFFSCOPE_REQUEST" -> {
                val (from, to) = relation(q["relationID"]) ?: return error("relationID", q["relationID"])
                obj("tariffRegionList", span(from, to).map { buildJsonObject { put("id", "$it"); put("name", "Zone $it") } })
            }
            "XML_RELATIONSFORORIGDEST_REQUEST" -> relationsForOrigDest(q) ?: return error("origin/destination", "${q["origin"]}/${q["destination"]}")
            "XML_TICKETDETAILS_REQUEST" -> {
                val ticket = ticket(q["ticketID"] ?: q["productID"], q["tariff"]) ?: return error("ticketID", q["ticketID"])
                val origin = q["originZone"]?.toIntOrNull() ?: relation(q["relationID"])?.first ?: zones.first()
                val target = q["targetZone"]?.toIntOrNull() ?: relation(q["relationID"])?.second ?: origin
                val level = q["pricelevel"]?.toIntOrNull()?.takeIf { it in 1..levelPrices.size } ?: level(origin, target)
                buildJsonObject { put("ticket", detail(ticket, origin, target, q, level)) }
            }
            "XML_TARIFFAREA_REQUEST" -> {
                val ticket = ticket(q["ticketID"]) ?: return error("ticketID", q["ticketID"])
                val start = q["startTariffArea"]?.toIntOrNull() ?: zones.first()
                val level = q["priceLevel"]?.toIntOrNull()
                obj("tickets", zones.filter { level == null || level(start, it) == level }.map { detail(ticket, start, it, q) })
            }
            "XML_PRODUCTINSTANCE_REQUEST" -> {
                val ticket = ticket(q["productId"]) ?: return error("productId", q["productId"])
                val level = q["pricelevel"]?.toIntOrNull()
                obj("instances", zones.flatMap { a -> zones.filter { it >= a }.map { a to it } }
                    .filter { (a, b) -> level == null || level(a, b) == level }
                    .map { (a, b) -> buildJsonObject {
                        put("pricelevel", "${level(a, b)}"); put("areaNumber", "$a-$b"); put("id", "${ticket.id}-$a-$b")
                        put("name", "${ticket.name} Zone $a-$b"); put("price", price(ticket, a, b))
                    } })
            }
            "XML_MUNICIPALITYTICKET_REQUEST" -> {
                val id = q["municipalityId"]?.toIntOrNull()
                if (id == null) obj("tickets", municipalities.map { (index, name) ->
                    buildJsonObject { put("municipalityIndex", index); put("name", name); put("omc", "${8000 + index}") }
                }) else buildJsonObject {
                    put("ticket", buildJsonObject { put("id", "MK") })
                    put("locations", JsonArray(stops.filter { it.municipality == id }.map {
                        buildJsonObject {
                            put("id", it.id); put("name", it.name); put("type", "stop")
                            putJsonObject("properties") { put("stopId", it.id.substringAfter(':')) }
                            putJsonObject("parent") { put("id", "$id"); put("name", municipalities[id]) }
                        }
                    }))
                }
            }
            "XML_TICKETPRODUCT_REQUEST" -> {
                val ticket = ticket(q["ticketID"]) ?: return error("ticketID", q["ticketID"])
                obj("tickets", zones.map { detail(ticket, zones.first(), it, q) })
            }
            "XML_TICKETTYPE_REQUEST" -> obj("tickets", tickets.filter { q["type"].isNullOrEmpty() || it.validity.equals(q["type"], true) || it.id == q["type"] }
                .map { detail(it, zones.first(), zones.first(), q) })
            else -> return Response.text(404, "No tariff request ${request.path}")
        }
        return Response.json(200, body)
    }

    private fun obj(key: String, list: List<JsonElement>) = buildJsonObject { put(key, JsonArray(list)) }

    private fun error(param: String, value: String?) = Response.json(200, buildJsonObject {
        putJsonObject("error") { put("Subject", "tariff"); put("Message", "unknown $param: $value"); put("MessageId", -8011) }
    })

    /** A stop by its id, its short stop id or its name (any part of it, case ignored). */
    private fun findStops(name: String?) = stops.filter {
        !name.isNullOrEmpty() && (it.id == name || it.id.endsWith(":$name") || it.name.contains(name, true))
    }

    /** A ticket by its id, of [tariff] where one is named (case ignored). */
    private fun ticket(id: String?, tariff: String? = null) =
        tickets.firstOrNull { it.id == id && (tariff.isNullOrEmpty() || it.tariff.equals(tariff, true)) }

    /** "100-300" (or "100") as its origin and target zone. */
    private fun relation(id: String?): Pair<Int, Int>? {
        val parts = id?.split('-')?.map { it.toIntOrNull() ?: return null } ?: return null
        return parts.first() to parts.last()
    }

    private fun span(a: Int, b: Int) = zones.filter { it in minOf(a, b)..maxOf(a, b) }
    private fun level(a: Int, b: Int) = abs(a - b) / 100 + 1
    private fun price(ticket: Ticket, a: Int, b: Int) = price(ticket, level(a, b))
    private fun price(ticket: Ticket, level: Int) = ticket.flatPrice ?: (Math.round(levelPrices[level - 1] * ticket.factor * 100) / 100.0)

    private fun area(zone: Int) = buildJsonObject { put("id", "$zone"); put("name", "Zone $zone") }

    private fun stopJson(stop: Stop, priceLevel: Int?) = buildJsonObject {
        put("id", stop.id); put("name", stop.name); put("municipalityName", municipalities[stop.municipality]); put("stopId", stop.id.substringAfter(':'))
        putJsonArray("zoneInfos") {
            zones.filter { priceLevel == null || level(stop.zone, it) == priceLevel }.forEach {
                add(buildJsonObject {
                    put("areaNumber", "$it"); put("name", "Zone $it"); put("tariffAuthority", authority)
                    put("priceLevel", "${level(stop.zone, it)}"); putJsonArray("zones") { span(stop.zone, it).forEach { z -> add(JsonPrimitive("$z")) } }
                })
            }
        }
    }

    /** The TicketDetail of a ticket between two zones at [level], valid from the request's date and time. */
    private fun detail(ticket: Ticket, origin: Int, target: Int, q: Map<String, String>, level: Int = level(origin, target)): JsonObject {
        val date = q["date"] ?: q["itdDate"]
        val day = if (date?.length == 8) LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE) else LocalDate.now()
        val time = q["time"]?.takeIf { it.length == 4 }?.let { LocalTime.of(it.take(2).toInt(), it.drop(2).toInt()) } ?: LocalTime.MIDNIGHT
        val from = LocalDateTime.of(day, time)
        val gross = price(ticket, level)
        return buildJsonObject {
            put("id", ticket.id); put("name", ticket.name); put("currency", "EUR"); put("priceLevel", "$level")
            put("priceBrutto", gross); put("priceNetto", Math.round(gross / 1.07 * 100) / 100.0); put("taxPercent", 7.0)
            put("net", ticket.tariff.lowercase()); put("person", "ADULT"); put("travellerClass", "SECOND")
            put("timeValidity", ticket.validity); put("validMinutes", ticket.minutes)
            put("validFrom", from.toString()); put("validTo", from.plusMinutes(ticket.minutes).toString())
            putJsonArray("relationKeys") {
                add(buildJsonObject {
                    put("id", "$origin-$target"); put("name", "Zone $origin - Zone $target"); put("code", "$level")
                    put("areas", JsonArray(span(origin, target).map(::area)))
                })
            }
            putJsonObject("properties") { put("productID", ticket.id); put("numberOfUnits", "1") }
        }
    }

    private fun relationsForOrigDest(q: Map<String, String>): JsonObject? {
        val origin = findStops(q["origin"]).firstOrNull() ?: return null
        val destination = findStops(q["destination"]).firstOrNull() ?: return null
        val ticket = ticket(q["productId"]) ?: tickets.first()
        fun end(stop: Stop) = buildJsonObject {
            put("id", stop.id)
            putJsonArray("zoneInformation") { add(buildJsonObject { put("authority", authority); putJsonArray("zones") { add(JsonPrimitive("${stop.zone}")) } }) }
        }
        val (a, b) = origin.zone to destination.zone
        val via = span(a, b).filter { it != a && it != b }
        return buildJsonObject {
            put("origin", end(origin)); put("destination", end(destination))
            putJsonArray("tickets") {
                add(buildJsonObject {
                    put("priceLevel", "${level(a, b)}")
                    put("ticket", buildJsonObject { put("id", ticket.id); put("name", ticket.name); put("total", price(ticket, a, b)) })
                    put("zones", JsonArray(span(a, b).map(::area)))
                    put("startZones", buildJsonArray { add(area(a)) })
                    put("viaZones", JsonArray(via.map(::area)))
                    put("endZones", buildJsonArray { add(area(b)) })
                })
            }
        }
    }
}
