// Stand-in for the check-in/check-out (CiBo) backend, below /CiBo/CiCo: per bearer token it keeps the
// active trip (check-in, confirmation, check-out), prices each finished trip by its linear distance
// and passengers, files it as a ticket in the current order window, and answers the ticket queries
// from what it has issued. Business errors go out as HTTP 200 with {"Error": {...}} like the service's.
package backend

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sqrt

class CiboRoutes : Routes("/CiBo/CiCo/") {
    private class Trip(
        val id: String, val stop: String, val stopId: String, val lat: Double, val lon: Double,
        val adults: Int, val children: Int, val bikes: Int, val firstClass: Boolean, val checkIn: Instant,
    ) {
        var confirmed = false
    }

    private class Ticket(
        val id: Long, val trip: Trip, val window: Long, val destination: String, val destinationId: String,
        val checkOut: Instant, val km: Double, val price: Double,
    )

    private class Window(val id: Long, val start: LocalDate, val days: Int) {
        fun contains(day: LocalDate) = !day.isBefore(start) && day.isBefore(start.plusDays(days.toLong()))
    }

    private val trips = mutableMapOf<String, Trip>()
    private val tickets = mutableMapOf<String, MutableList<Ticket>>()
    private val windows = mutableMapOf<String, MutableList<Window>>()
    private var nextId = 1L

    /** The passenger attributes that check-ins can name, by their usage. */
    private val attributes = listOf(
        Triple("ADULT", "Adult", 0), Triple("CHILD", "Child", 0), Triple("BIKE", "Bicycle", 1), Triple("ANIMAL", "Animal", 1),
    )

    @Synchronized
    override fun handle(request: Request): Response {
        val token = request.headers["authorization"]?.let { Regex("^Bearer +(\\S+)$").find(it)?.groupValues?.get(1) }
            ?: return Response.text(401, "Missing bearer token")
        val body = request.text.takeIf { it.isNotBlank() }?.let { request.json().jsonObject } ?: JsonObject(emptyMap())
        return when (request.path.removePrefix(prefix)) {
            "CheckIn" -> checkIn(token, body)
            "CheckInConfirmed" -> confirm(token, body)
            "CheckOut" -> checkOut(token, body)
            "Entitlement" -> ok {
                put("HasEntitlement", trips[token]?.confirmed == true)
                put("IsLastCheckOutByBackend", false)
            }
            "OrderWindow" -> ok {
                putJsonArray("OrderWindows") {
                    windows[token].orEmpty().forEach { w ->
                        add(buildJsonObject {
                            put("ID", w.id); put("Start", w.start.toString()); put("Days", w.days)
                            put("Active", w.contains(LocalDate.now(ZoneOffset.UTC)))
                        })
                    }
                }
            }
            "AttributeList" -> ok {
                val type = body.int("Type")
                putJsonArray("Attributes") {
                    attributes.forEachIndexed { i, (key, description, usage) ->
                        if (type == null || usage == type) add(buildJsonObject {
                            put("ID", i + 1); put("Key", key); put("Description", description); put("Usage", usage)
                        })
                    }
                }
            }
            "TicketDetails" -> ticket(token, body)?.let { t -> ok { put("Ticket", myTicket(t)) } } ?: noTicket()
            "CiBoTicketDetails" -> ticket(token, body)?.let { t -> ok { put("Ticket", details(t)) } } ?: noTicket()
            "MyTickets" -> myTickets(token, body)
            else -> Response.text(404, "No route for ${request.method} ${request.path}")
        }
    }

    private fun checkIn(token: String, body: JsonObject): Response {
        // A confirmed trip blocks a new check-in; an unconfirmed one is replaced.
        if (trips[token]?.confirmed == true) return error(-1003, "Active check-in")
        val coord = body["Coord"]!!.jsonArray.first().jsonArray
        val trip = Trip(
            "T${nextId++}", body.string("Stop")!!, body.string("StopId")!!, coord[0].jsonPrimitive.double, coord[1].jsonPrimitive.double,
            body.int("NumAdults") ?: 0, body.int("NumChildren") ?: 0, body.int("NumBikes") ?: 0,
            body["FirstClass"]?.jsonPrimitive?.content == "true", Instant.now(),
        )
        if (trip.adults + trip.children == 0) return error(-1002, "No passenger")
        trips[token] = trip
        return ok {
            put("QrCode", "CIBO:${trip.id}:${trip.stopId}")
            put("TripId", trip.id)
            put("ValidFrom", trip.checkIn.toString())
            put("ValidTo", trip.checkIn.plus(Duration.ofHours(7)).toString())
            put("TariffScopeArea", trip.stopId.substringBeforeLast(':'))
            putJsonArray("TariffScope") { add(JsonPrimitive(trip.stopId.substringBeforeLast(':'))) }
        }
    }

    private fun confirm(token: String, body: JsonObject): Response {
        val trip = trips[token]?.takeIf { it.id == body.string("TripId") } ?: return error(-1008, "Trip not available")
        if (body["Cancellation"]?.jsonPrimitive?.content == "true") trips.remove(token)
        else if (trip.confirmed) return error(-1005, "Check-in already confirmed")
        else trip.confirmed = true
        return ok {}
    }

    private fun checkOut(token: String, body: JsonObject): Response {
        val trip = trips[token]?.takeIf { it.confirmed && it.id == body.string("TripId") } ?: return error(-1017, "No active check-in")
        val coord = body["Coord"]!!.jsonArray.first().jsonArray
        val km = distanceKm(trip.lat, trip.lon, coord[0].jsonPrimitive.double, coord[1].jsonPrimitive.double)
        val price = round2((1.5 + 0.25 * km) * (trip.adults + 0.5 * trip.children) * (if (trip.firstClass) 1.5 else 1.0))
        val checkOut = body.string("CheckOutDate")?.let { Instant.parse(it) } ?: Instant.now()
        val day = checkOut.atZone(ZoneOffset.UTC).toLocalDate()
        val own = windows.getOrPut(token) { mutableListOf() }
        val window = own.firstOrNull { it.contains(day) } ?: Window(nextId++, day, 30).also { own += it }
        val ticket = Ticket(nextId++, trip, window.id, body.string("Stop")!!, body.string("StopId")!!, checkOut, km, price)
        tickets.getOrPut(token) { mutableListOf() } += ticket
        trips.remove(token)
        return ok {
            put("TicketOrderId", ticket.id)
            put("Trip", buildJsonObject {
                putJsonArray("Legs") {
                    add(buildJsonObject {
                        put("OriginStopName", trip.stop); put("OriginStopColor", trip.stopId)
                        put("DestinationStopName", ticket.destination); put("DestinationStopColor", ticket.destinationId)
                        put("CheckInTime", trip.checkIn.toString()); put("CheckOutTime", checkOut.toString())
                    })
                }
                put("Price", price); put("PriceCap", price); put("Refund", 0.0)
            })
        }
    }

    private fun myTickets(token: String, body: JsonObject): Response {
        val window = body.long("ID")
        val from = body.string("From")?.let { Instant.parse(it) }
        val to = body.string("To")?.let { Instant.parse(it) }
        val found = tickets[token].orEmpty().filter { t ->
            (window == null || t.window == window) && (from == null || !t.trip.checkIn.isBefore(from)) &&
                (to == null || !t.trip.checkIn.isAfter(to))
        }
        val max = body.int("MaxNumber")?.takeIf { it > 0 } ?: found.size
        val page = found.drop((body.int("Index") ?: 0) * max).take(max)
        if (page.isEmpty()) return error(-1022, "No tickets available")
        return ok { put("MyTickets", JsonArray(page.map { myTicket(it) })) }
    }

    private fun ticket(token: String, body: JsonObject) = tickets[token].orEmpty().firstOrNull { it.id == body.long("ID") }

    private fun myTicket(t: Ticket) = buildJsonObject {
        put("ID", t.id); put("Origin", t.trip.stop); put("Departure", t.trip.checkIn.toString())
        put("Destination", t.destination); put("Arrival", t.checkOut.toString())
        put("Price", t.price); put("Refund", 0.0); put("TripId", t.trip.id); put("OrderStatus", 1)
        put("NumAdults", t.trip.adults); put("NumChildren", t.trip.children); put("NumBikes", t.trip.bikes)
    }

    private fun details(t: Ticket) = buildJsonObject {
        val minutes = Duration.between(t.trip.checkIn, t.checkOut).toMinutes()
        fun passengers(count: Int, share: Double) = buildJsonArray {
            if (count > 0) add(buildJsonObject {
                put("Number", count); put("CommunityCap", 0.0); put("CommunitySumBefore", 0.0)
                put("AuthorityCap", 0.0); put("AuthoritySumBefore", 0.0); put("CountryCap", 0.0); put("CountrySumBefore", 0.0)
                put("PartialTripPrice", round2(t.price * share)); put("Percent", share * 100); put("PartialTripProductNumber", JsonNull)
                put("PartialTripNRWCapUsed", false); put("CommunitySumBeforeFirstClass", 0.0)
                put("AuthoritySumBeforeFirstClass", 0.0); put("CountrySumBeforeFirstClass", 0.0)
            })
        }
        val weight = t.trip.adults + 0.5 * t.trip.children
        put("ID", t.id); put("Origin", t.trip.stop); put("Departure", t.trip.checkIn.toString())
        put("Destination", t.destination); put("Arrival", t.checkOut.toString()); put("Price", t.price); put("Refund", 0.0)
        putJsonArray("Trips") {
            add(buildJsonObject {
                put("TimeOrigin", t.trip.checkIn.toString()); put("StopOrigin", t.trip.stopId); put("StopNameOrigin", t.trip.stop)
                put("TimeDestination", t.checkOut.toString()); put("StopDestination", t.destinationId); put("StopNameDestination", t.destination)
                put("JourneyTariff", "KM"); put("JourneyTariffOrigin", t.trip.stopId.substringBeforeLast(':'))
                put("ServiceClass", if (t.trip.firstClass) 1 else 2); put("BasePrice", 1.5); put("WorkingPrice", 0.25)
                put("PeriodOfValidity", 7 * 60); put("LinearDistance", t.km); put("DurationOfTrip", minutes)
                putJsonArray("TripPricePercentage") {
                    add(buildJsonObject { put("Tariff", "KM"); put("KmPrice", 0.25); put("Percent", 100.0) })
                }
                put("PriceWithoutTripCap", t.price); put("TripCapPrice", t.price); put("PriceWithTripCap", t.price)
                put("Adults", passengers(t.trip.adults, t.trip.adults / weight))
                put("Children", passengers(t.trip.children, 0.5 * t.trip.children / weight))
                put("Bikes", passengers(t.trip.bikes, 0.0)); put("PRReduction", false)
            })
        }
    }

    private fun noTicket() = error(-1012, "Ticket not available")

    private fun ok(block: kotlinx.serialization.json.JsonObjectBuilder.() -> Unit) = Response.json(200, buildJsonObject(block))

    private fun error(id: Int, message: String) = ok {
        put("Error", buildJsonObject { put("Subject", "CiCo"); put("Message", message); put("MessageID", id) })
    }

    private fun JsonObject.string(key: String) = (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
    private fun JsonObject.int(key: String) = string(key)?.toInt()
    private fun JsonObject.long(key: String) = string(key)?.toLong()

    private fun round2(value: Double) = round(value * 100) / 100

    /** Equirectangular distance, close enough for the lengths of a trip. */
    private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val x = Math.toRadians(lon2 - lon1) * cos(Math.toRadians((lat1 + lat2) / 2))
        val y = Math.toRadians(lat2 - lat1)
        return round2(sqrt(x * x + y * y) * 6371.0)
    }
}
