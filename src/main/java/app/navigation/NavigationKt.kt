/*
 * Helpers around journeys, legs and the navigation LookUpTable. Leg and location getters resolve
 * times, taking the estimated time before the planned one. They also decide whether a leg is
 * walking or vehicle, and isRouteValid combines these to reject legs whose times overlap. Geometry
 * helpers project coordinates to Mercator and find the polyline segment nearest a point. The rest
 * build upload bundles, turn table entries into locations, compare colon-separated stop ids and
 * render journeys and tables as log text. The @JvmName functions expose the same logic as plain
 * top-level calls.
 */
package app.navigation

import app.device.DateTime
import app.device.Environment
import app.device.IdProvider
import app.geo.Coordinate
import app.geo.Coordinate2d
import app.logging.LogFileRotator
import app.logging.LoggerFactory
import app.tracking.Bundle2
import app.tracking.Event
import app.tracking.buildBundle
import kotlin.math.abs
import kotlin.math.roundToInt
import model.Journey
import model.Leg
import model.Location2
import model.PathDescription
import model.Transportation
import navigation.EventType
import navigation.LookUpTable
import navigation.NavigationManager
import navigation.StateChange

/**
 * Reads the estimated departure time stored on the leg's destination, and isRouteValid uses it as
 * the leg's end time. It is null when the destination or that estimate is missing.
 */
internal fun Leg.getArrivalStopTime(): DateTime? =
    destination?.departureTimeEstimated

/**
 * Reads the estimated arrival time stored on the leg's origin, and isRouteValid uses it as the
 * leg's start time.
 */
internal fun Leg.getDepartureStopTime(): DateTime? =
    origin?.arrivalTimeEstimated

/**
 * A leg with no transportation is not walking, so isVehicleSection treats it as a vehicle leg.
 * Because modeCode defaults to 100 when there is no product, such a transportation counts as
 * walking.
 */
internal val Leg.isWalkingSection: Boolean
    get() = (transportation ?: return false).modeCode >= 96

internal val Leg.isVehicleSection: Boolean
    get() = !isWalkingSection

internal val Location2.departureTime: DateTime?
    get() = departureTimeEstimated ?: departureTimePlanned

internal inline val Location2.lineName: String?
    get() = properties?.areaGid

internal val Location2.arrivalTime: DateTime?
    get() = arrivalTimeEstimated ?: arrivalTimePlanned

// The getter forms LookUpTable and Recalculation call.
@JvmName("departureTimeOf")
internal fun Location2.getDepartureTime(): DateTime? = departureTime
@JvmName("arrivalTimeOf")
internal fun Location2.getArrivalTime(): DateTime? = arrivalTime
@JvmName("lineNameOf")
internal fun Location2.getLineName(): String? = lineName

@JvmName("isVehicleExitOf")
internal fun isVehicleExit(lookUpTable: LookUpTable, event: LookUpTable.Entry): Boolean = lookUpTable.isVehicleExit(event)

/**
 * The entry counts as a vehicle exit only if it has the ExitVehicle state and is also the last of
 * the entries that entriesFor returns for it.
 */
internal fun LookUpTable.isVehicleExit(entry: LookUpTable.Entry): Boolean =
    entry.state == EventType.ExitVehicle && entry == entriesFor(entry).lastOrNull()

// Returns a new LookUpTable after setting the 'distanceTraveled' value on the latest completed
// entry.
internal fun LookUpTable.withLegDistance(legDistance: Double?): LookUpTable {
    // A null distance returns the same table instance unchanged.
    if (legDistance == null) {
        return this
    }

    // When no entry is completed, index 0 is used, so the table must have at least one entry or
    // the read below throws.
    val lastCompletedIndex = entries.indexOfLast { it.isCompleted }.let { if(it == -1) 0 else it }
    // The value is written at most once: an entry that already has a measuredElevation keeps it,
    // and the table is returned as is.
    if (entries[lastCompletedIndex].measuredElevation != null) {
        return this
    }

    // Works on a copy of the list, so the receiver table and its entries list stay unchanged and a
    // new table is returned.
    val entries = entries.toMutableList()
    entries[lastCompletedIndex] = entries[lastCompletedIndex].copy(measuredElevation = legDistance)
    return copy(entries = entries)
}

@JvmName("withStateChangeDistanceOf")
internal fun withStateChangeDistance(stateChange: StateChange, legDistance: Double?): StateChange =
    stateChange.withStateChangeDistance(legDistance)

internal fun StateChange.withStateChangeDistance(legDistance: Double?): StateChange {
    if (legDistance == null) {
        return this
    }
    // The distance lands in the measuredElevation of the table's latest completed entry, as done
    // by withLegDistance.
    val newLookUpTable = lookUpTable.withLegDistance(legDistance)
    return copy(lookUpTable = newLookUpTable)
}

@JvmName("findNearestSegmentOf")
public fun findNearestSegment(coords: List<Coordinate>, p: Coordinate): ProjectionResult = coords.findNearestSegment(p)

/**
 * Returns the smallest distance from p to any consecutive pair of points, with the indices of that
 * pair.
 */
public fun List<Coordinate>.findNearestSegment(p: Coordinate): ProjectionResult {
    // With no points, the result is distance 0 with both indices at -1, which callers must check
    // for.
    if (isEmpty()) {
        return ProjectionResult(0.0, -1, -1)
    }
    // With a single point, the distance is the direct Coordinate.distanceTo result and both
    // indices are 0, without the Mercator projection used below.
    if (size == 1) {
        return ProjectionResult(this[0].distanceTo(p), 0, 0)
    }

    val pMerc = p.toMercator()
    var minDistance = Double.MAX_VALUE
    var segStart = 0
    var segEnd = 0
    // Each point is projected only once, and the projection is carried over as the start of the
    // next segment.
    var prevMerc = this[0].toMercator()
    for (i in 1 until this.size) {
        val currentMerc = this[i].toMercator()
        val d = pointToSegmentDistance(pMerc, prevMerc, currentMerc)
        // The comparison is strict, so on a tie the earlier segment is kept. For example, with
        // points A, B and C and p nearest the B–C segment, the result is segStart 1 and segEnd 2.
        if (d < minDistance) {
            minDistance = d
            segStart = i - 1
            segEnd = i
        }
        prevMerc = currentMerc
    }
    return ProjectionResult(minDistance, segStart, segEnd)
}

public fun createNavigationLogger(context: Environment): LogFileRotator =
    LogFileRotator("ACME_NAVIGATION", context)

/**
 * Builds one upload bundle from the recorded events, whose first and last datetimes bound the
 * trip.
 */
public fun Bundle2.Companion.buildBundle(events: List<Event>,
    configuration: NavigationManager.Configuration.BundleUpload): Bundle2? {
    try {
        if (events.isEmpty()) {
            return null
        }
        // Without an upload state in the configuration, no bundle is built.
        val uploadState = configuration.uploadState ?: return null

        // The trip id is the configured prefix followed by a freshly generated id. Events with a
        // null datetime make the !! throw, which the catch below turns into null.
        return Bundle2(
            tripId = configuration.tripIdPrefix + IdProvider.newId(),
            clientName = configuration.client,
            timestamps = Bundle2.Timestamps(
                begin = events.first().datetime!!,
                end = events.last().datetime!!,
                send = DateTime()
            ),
            additionalInfo = Bundle2.AdditionalInfo.buildBundle(uploadState),
            rawData = events
        )
    } catch (e: Throwable) {
        // Any failure is logged under the "Navigation" logger and reported to the caller only as a
        // null result.
        LoggerFactory.getLogger("Navigation").e(e) { "Bundle.fromEvents failed with exception" }
        return null
    }
}

// Returns false if a leg's times overlap with those of its neighbouring legs.
public fun Journey.isRouteValid(): Boolean = legs.orEmpty().run {
    // Legs are checked pairwise with their neighbours, and the first violation ends the whole
    // function with false.
    forEachIndexed { i: Int, leg: Leg ->
        val isFirstLeg = leg == first()
        val prevLeg: Leg? = if (isFirstLeg) null else get(i - 1)
        val nextLeg: Leg? = if (leg == last()) null else get(i + 1)

        val prevArrivalTime: DateTime? = prevLeg?.getArrivalStopTime()
        val currArrivalTime: DateTime? = leg.getArrivalStopTime()
        val currDepartureTime: DateTime? = leg.getDepartureStopTime()
        val nextDepartureTime: DateTime? = nextLeg?.getDepartureStopTime()

        // Legs with no next leg, or with either needed time missing, are skipped rather than
        // rejected, so missing data counts as valid.
        if (nextLeg == null ||
            currArrivalTime == null ||
            nextDepartureTime == null) {
            return@forEachIndexed
        }

        // Two walking legs in a row must not overlap: the current one must end no later than the
        // next one starts.
        if (leg.isWalkingSection &&
            nextLeg.isWalkingSection &&
            currArrivalTime > nextDepartureTime) {
            return false
        }

        // For a walk–vehicle–walk sequence, the vehicle leg's duration is added to the time the
        // previous walk ends, giving the earliest moment the traveller can leave the vehicle.
        if (prevLeg != null &&
            prevLeg.isWalkingSection &&
            leg.isVehicleSection &&
            nextLeg.isWalkingSection &&
            prevArrivalTime != null &&
            currDepartureTime != null) {

            // Example: the previous walk ends at 10:00 and the vehicle leg runs from 10:05 to
            // 10:20, which is 900 seconds, so extendedExitTime is 10:15. A next walk starting at
            // 10:10 then makes the route invalid. The abs keeps the duration positive whatever
            // order the two times come in.
            val extendedExitTime =
                prevArrivalTime.plusFractionalSeconds(abs(currArrivalTime.secondsSince(currDepartureTime)))

            if (extendedExitTime > nextDepartureTime) {
                return false
            }
        }
    }
    return true
}

// Distance from px to the segment between ax and bx.
private fun pointToSegmentDistance(px: Coordinate2d, ax: Coordinate2d, bx: Coordinate2d): Double {
    // The coordinates are Mercator x/y values from findNearestSegment, so the distance is planar.
    val dx = bx.x - ax.x
    val dy = bx.y - ax.y
    // A zero-length segment is a single point, and returning early avoids dividing by zero below.
    if (dx == 0.0 && dy == 0.0) {
        return ax.distanceTo(px)
    }
    // t is the position of p's perpendicular foot along the segment: 0 at ax and 1 at bx.
    val t = ((px.x - ax.x) * dx + (px.y - ax.y) * dy) / (dx * dx + dy * dy)
    // Values of t outside 0..1 are clamped to the nearer endpoint. For example, with a=(0,0) and
    // b=(10,0), p=(5,3) gives t=0.5, foot (5,0) and distance 3, while p=(-2,0) gives t=-0.2 and
    // distance 2 to a.
    return when {
        t < 0.0 -> ax.distanceTo(px)
        t > 1.0 -> bx.distanceTo(px)
        else    -> px.distanceTo(Coordinate2d(ax.x + t * dx, ax.y + t * dy))
    }
}

/**
 * Returns null when legs is null or empty, or when the first leg has no origin.
 */
public fun Journey.getFirstPlace(): Location2? =
    legs?.firstOrNull()?.origin

/**
 * Returns null when legs is null or empty, or when the last leg has no destination.
 */
public fun Journey.getLastPlace(): Location2? =
    legs?.lastOrNull()?.destination

/**
 * True only when indoorType is present and not empty.
 */
internal fun PathDescription.hasItems(): Boolean =
    properties?.indoorType?.isNotEmpty() == true

/**
 * Picks a label in this order: name, then description, then "WALK" for mode codes 99 and 100, and
 * otherwise "MOT" followed by the code.
 */
private fun formatTransportMode(t: Transportation): String {
    val name = t.name
    val description = t.description
    return when {
        !name.isNullOrEmpty() ->
            name
        !description.isNullOrEmpty() ->
            description
        // Because modeCode falls back to 100, a transportation without a product is labelled
        // "WALK" when it has no name or description.
        t.modeCode == 99 ||
        t.modeCode == 100 ->
            "WALK"
        else ->
            "MOT ${t.modeCode}"
    }
}

@JvmName("summarizeRouteOf")
public fun summarizeRoute(journey: Journey): String = journey.summarizeRoute()

/**
 * Renders a journey as one line such as "[08:15-09:02] A -> B (Bus 12, WALK)".
 */
public fun Journey.summarizeRoute(): String {
    // If the first place, the last place or either time is missing, the result is the empty string
    // rather than a partial line.
    val beginLocation = this.getFirstPlace() ?: return ""
    val endLocation = this.getLastPlace() ?: return ""
    val beginTime = beginLocation.departureTime ?: return ""
    val endTime = endLocation.arrivalTime ?: return ""
    // Every leg contributes one list item, and a leg without transportation contributes an empty
    // item between the commas.
    return "[${beginTime.format2("HH:mm")}-${endTime.format2("HH:mm")}] " +
        "${beginLocation.name} -> ${endLocation.name} " +
        "(${legs.orEmpty().joinToString(", ") { it.transportation?.let(::formatTransportMode) ?: ""} })"
}

/// Returns the id of this location if it is a stop or a preferred location with a three-part id,
/// otherwise resolves the id from the parent location.
internal fun Location2.resolveStopId(): String? {
    // An id with exactly two colons, such as "a:b:c", has three parts. Locations that are neither
    // a stop nor such a best match defer to their parent chain, which yields null once there is no
    // parent.
    val candidate: Location2 = when {
        typeName == "stop" -> this
        isBest && locationId.count { it == ':' } == 2 -> this
        else -> return parent?.resolveStopId()
    }
    return candidate.locationId
}

/**
 * Uses the product's type unless that type is -1, in which case the subtype is used. With no
 * product the code is 100, which isWalkingSection treats as walking.
 */
internal val Transportation.modeCode: Int
    get() = product?.run { if (type != -1) type else subtype } ?: 100

@JvmName("modeCodeOf")
internal fun Transportation.getModeCode(): Int = modeCode

/**
 * Longitude comes before latitude in the generated "coord:" id.
 */
public fun Coordinate.toLocation(name: String? = null): Location2 =
    Location2("coord:$lon:$lat:WGS84[DD.DDDDD]", name, Location2.PlaceType.ANY.lowercaseName())

public fun LookUpTable.Entry.toPlace(): Location2? = toLocation()

/**
 * Picks the first id present in this order: efaId, areaGid, stopGid. Only without any of them does
 * it fall back to a coordinate-based location, and it returns null when even the coordinate is
 * absent.
 */
public fun LookUpTable.Entry.toLocation(): Location2? {
    if (efaId != null) {
        return Location2(id = efaId, name = name, type = Location2.PlaceType.ANY.lowercaseName())
    }
    if (areaGid != null) {
        return Location2(id = areaGid, type = Location2.PlaceType.ANY.lowercaseName(), name = name)
    }
    if (stopGid != null) {
        return Location2(id = stopGid, type = Location2.PlaceType.ANY.lowercaseName(), name = name)
    }
    if (coord != null) {
        return coord.toLocation(name)
    }
    return null
}

/**
 * A null list or a null id gives false, and otherwise the id is compared exactly with each stopId.
 */
public fun hasPlaceWithId(places: List<Event.StopInfo>?, id: String?): Boolean {
    if (places == null) {
        return false
    }
    if (id == null) {
        return false
    }
    return places.any { it.stopId == id }
}

/**
 * Each stop is matched by its parentId, falling back to its own stopId when there is no parent.
 */
public fun hasPlaceWithGlobalId(places: List<Event.StopInfo>?, globalId: String?): Boolean {
    if (places == null) {
        return false
    }
    if (globalId == null) {
        return false
    }
    return places.any { (it.parentId ?: it.stopId) == globalId }
}

public fun String?.idsMatch(id: String): Boolean = matchesStopId(id)

@JvmName("idsMatchBoth")
public fun idsMatch(first: String?, second: String): Boolean = first.matchesStopId(second)

/**
 * Performs the same check as hasPlaceWithGlobalId and does not look at names.
 */
public fun hasEventWithName(places: List<Event.StopInfo>?, globalId: String?): Boolean =
    hasPlaceWithGlobalId(places, globalId)

// Compares two ids part by part (separated by ':'); only the parts present in both are compared.
public fun String?.matchesStopId(id: String): Boolean {
    // A null receiver never matches, even against an empty id.
    if (this == null) {
        return false
    }
    if (this == id) {
        return true
    }
    // Ids that are not identical are compared segment by segment.
    val parts = split(":")
    val idParts = id.split(":")
    // Only the shared leading parts are compared, so one id being a prefix of the other matches.
    // For example, "de:123" matches "de:123:1", but "de:123" does not match "de:124".
    val count = minOf(parts.size, idParts.size)
    for (i in 0 until count) {
        val part = parts[i]
        val idPart = idParts[i]
        // Two differing parts are tolerated only when both are blank, for example an empty part
        // against a space.
        if (part != idPart && (!part.isBlank() || !idPart.isBlank())) {
            return false
        }
    }
    return true
}

/**
 * Formats a coordinate as "[lat, lon]" for the leg table, with a fixed placeholder when the
 * coordinate is null.
 */
public fun formatCoordinate(coordinate: Coordinate?): String {
    if (coordinate == null) {
        return "[00.00000, 00.00000]"
    }
    val rounded = coordinate.round()
    // Each rounded value is right-padded with zeros to 8 characters, so 48.1 becomes 48.10000.
    // Longer strings are not cut.
    return "[${rounded.lat.toString().padEnd(8, '0')}, ${rounded.lon.toString().padEnd(8, '0')}]"
}

/**
 * Builds one fixed-width row whose column order and widths follow the header written by
 * formatLegTable.
 */
public fun LookUpTable.Entry.formatTableRow(): String {
    val completedMark = if (isCompleted) "\u2713" else " "
    val legIndexText = legIndex.toString().padStart(3)
    val indexText = index.toString().padStart(3)
    val arrivalText = arrivalTime?.format2("HH:mm") ?: "--:--"
    val departureText = departureTime?.format2("HH:mm") ?: "--:--"
    // Missing ids, line names, levels and elevations become blanks padded to the column width, and
    // missing times become "--:--", so the columns stay aligned.
    val areaGidText = (areaGid ?: "").padEnd(18)
    val stopGidText = (stopGid ?: "").padEnd(18)
    val lineNameText = (lineName ?: "").padEnd(9)
    val levelText = (level?.toString() ?: "").padStart(2, ' ')
    val elevationText = (elevation?.roundToInt()?.toString() ?: "").padStart(3, ' ')
    val measuredElevationText = (measuredElevation?.roundToInt()?.toString() ?: "").padStart(3, ' ')
    val indoorText = (if (isIndoor) "\u2713" else "x").padEnd(6, ' ')
    // The elevation column shows the entry's elevation and its measuredElevation, the field that
    // withLegDistance fills, separated by a slash.
    return "[$completedMark]   ${state.code.padEnd(4)}   $legIndexText   $indexText   $arrivalText" +
        "   $departureText   $areaGidText   $stopGidText   ${formatCoordinate(coordinate)}    $levelText" +
        "   $indoorText  $elevationText / $measuredElevationText   $lineNameText   $name"
}

public fun LookUpTable.formatTable(): String = formatLegTable()

/**
 * Writes the header and a divider line, then one row per entry in table order, each ending with a
 * newline.
 */
public fun LookUpTable.formatLegTable(): String = buildString {
    appendLine("     state | leg | idx | arriv | depar | area gid           | stop gid           | coord                | lvl | indoor | elevation | line name | name")
    appendLine("-----------------------------------------------------------------------------------------------------------------------------------------------------")
    for (entry in entries) {
        appendLine(entry.formatTableRow())
    }
}
