/*
 * Flattens a Journey into an ordered list of navigation entries and tracks progress along it.
 * fromJourney turns each leg into entries tagged with the leg's position as ptIndex: Walk steps
 * for walking sections, and EnterVehicle/ExitVehicle stops otherwise. It then closes the list with
 * a DestinationReached copy of the final entry. The first entry whose completed flag is false is
 * the current one, and the lookup methods search from it or from a given entry by ptIndex or list
 * position. advanceTo never changes a table but returns a StateChange carrying a copy in which
 * every entry before the target is completed, and because Entry equality ignores progress fields,
 * indexOf and hasSameStops still match entries across such copies.
 */
package navigation

import app.device.DateTime
import app.geo.Coordinate
import app.navigation.arrivalTime
import app.navigation.getArrivalTime
import app.navigation.departureTime
import app.navigation.getDepartureTime
import app.navigation.lineName
import app.navigation.getLineName
import app.navigation.getModeCode
import app.navigation.hasItems
import app.navigation.isWalkingSection
import app.navigation.resolveStopId
import kotlinx.serialization.Serializable
import model.Journey
import model.Leg

/**
 * Entries are expected in leg order with non-decreasing ptIndex, as fromJourney builds them;
 * findNextIndex and findFirstAtOrAfter rely on that order to reach the next leg.
 */
data class LookUpTable (
    val entries: List<Entry>,
    val journey: Journey
) {
    /**
     * Computed once at construction. If every entry is completed this is -1 and reading current
     * below throws, so a table needs at least one uncompleted entry; advanceTo keeps that by
     * leaving the target and all later entries uncompleted.
     */
    private val currentIndex = entries
        .indexOfFirst { !it.completed }

    /**
     * Throws on an empty list; tables from fromJourney and empty always hold at least one entry.
     */
    val last get () = entries.last()

    val current: Entry = entries[currentIndex]

    /**
     * Null when the current entry is the last one.
     */
    val nextEntry get() = entries.getOrNull(currentIndex + 1)

    fun entriesAt(ptIndex: Int): Sequence<Entry> {
        return entries
            .asSequence()
            .filter {
                // The closing DestinationReached entry shares the last leg's ptIndex, so it is
                // left out to keep only that leg's own steps or stops.
                it.ptIndex == ptIndex && it.state != EventType.DestinationReached
            }
    }

    fun entriesFor(entry: Entry): Sequence<Entry> {
        return entriesAt(entry.ptIndex)
    }

    private fun findFirstFrom(ptIndex: Int): Entry {
        // Throws NoSuchElementException when no entry has this ptIndex; findFirstOrNullFrom
        // returns null instead.
        return entriesAt(ptIndex).first()
    }

    private fun findFirstOrNullFrom(ptIndex: Int): Entry? {
        return entriesAt(ptIndex).firstOrNull()
    }

    fun findFirstOf(entry: Entry): Entry {
        return findFirstFrom(entry.ptIndex)
    }

    fun findFirstOrNullOf(entry: Entry): Entry? {
        return findFirstOrNullFrom(entry.ptIndex)
    }

    /**
     * The first entry of a later leg than the current one. When the current leg is the final one,
     * it falls back to the last entry, which for built tables is the DestinationReached one.
     */
    fun findNextIndex(): Entry {
        return entries
            .firstOrNull { it.ptIndex > current.ptIndex } ?: entries.last()
    }

    fun matches(other: LookUpTable): Boolean = hasSameStops(other)

    /**
     * Compares position by position with Entry.equals, so two tables built from the same journey
     * match even when their completed flags or actualDepartureTime differ.
     */
    fun hasSameStops(other: LookUpTable): Boolean {
        if (entries.size != other.entries.size)
            return false
        return (entries.indices)
            .all { entries[it] == other.entries[it] }
    }

    fun nextOf(entry: Entry): Entry {
        // indexOf goes by Entry.equals, so a copy with a different completed flag is still found.
        // At the last position the entry itself is returned, and an entry not in the list gives -1
        // and so the first entry.
        val index = entries.indexOf(entry)
        if (index == entries.size - 1)
            return entry
        return entries[index + 1]
    }

    /**
     * Looks only at ptIndex, like findNextIndex but from the given entry. With entries of legs 0,
     * 0, 1, 1 and an entry of leg 0 it returns the first leg-1 entry, and for an entry of the last
     * leg it falls back to the last entry.
     */
    fun findFirstAtOrAfter(entry: Entry): Entry  {
        return entries.firstOrNull {
            it.ptIndex > entry.ptIndex
        } ?: entries.last()
    }

    fun previousOf(entry: Entry): Entry {
        val index = entries.indexOf(entry)
        // The first entry has no predecessor, so it is returned unchanged.
        if (index == 0)
            return entry
        return entries[index - 1]
    }

    // The names the navigation callers use for advanceTo.
    fun createStateChange(datetime: DateTime?, entry: Entry, notBefore: DateTime? = null) = advanceTo(datetime, entry, notBefore)
    fun asStateChange(datetime: DateTime?, entry: Entry, notBefore: DateTime? = null) = advanceTo(datetime, entry, notBefore)
    fun create(datetime: DateTime?, entry: Entry, notBefore: DateTime? = null) = advanceTo(datetime, entry, notBefore)

    fun advanceTo(datetime: DateTime?, entry: Entry, notBefore: DateTime? = null): StateChange {
        // Found with Entry.equals; this entry becomes current in the new table because it and all
        // later entries get completed = false.
        val endIndex = entries.indexOf(entry)
        // Example: take entries EnterVehicle(leg 0, stop 0), ExitVehicle(0, 1), ExitVehicle(0, 2)
        // and DestinationReached, with the third as target. endIndex is 2, the first two become
        // completed, and the ExitVehicle at index 1 gets datetime as its actualDepartureTime. Walk
        // entries keep their recorded value.
        val newEntries = entries.mapIndexed { index, item ->
            val actualDepartureTime =
                if (index == endIndex - 1 && (item.state == EventType.ExitVehicle || item.state == EventType.EnterVehicle))
                    // May be null, which then clears any earlier actual time of that entry.
                    datetime
                else
                    item.actualDepartureTime
            item.copy(
                completed = index < endIndex,
                actualDepartureTime = actualDepartureTime
            )
        }
        // journey and notBefore pass through unchanged, and copy keeps the same journey in the new
        // table.
        return StateChange(
            state = entry.state,
            ptIndex = entry.ptIndex,
            index = entry.index,
            journey = journey,
            lookUpTable = copy(entries = newEntries),
            notBefore = notBefore
        )
    }

    /**
     * One step of the navigation: a walk step, a vehicle stop or the closing destination. ptIndex
     * is the leg position in the journey and index the position within that leg; completed and
     * actualDepartureTime are the only fields advanceTo changes.
     */
    @Serializable
    data class Entry(
        val completed: Boolean = false,
        val state: EventType = EventType.DestinationReached,
        val ptIndex: Int = 0,
        val index: Int = 0,
        val name: String = "",
        val lineName: String? = null,
        val areaGid: String? = null,
        val stopGid: String? = null,
        val coord: Coordinate? = null,
        val coords: List<Coordinate>? = null,
        val fromCoordIndex: Int = 0,
        val toCoordIndex: Int = 0,
        val arrivalTime: DateTime? = null,
        val departureTime: DateTime? = null,
        val actualDepartureTime: DateTime? = null,
        val lineId: String? = null,
        val tripCode: Int? = null,
        val isIndoor: Boolean = false,
        val mot: Int = -1,
        val level: Int? = null,
        val elevation: Double? = null,
        val measuredElevation: Double? = null,
        var efaId: String? = null
    ) {
        // The names the navigation helpers read these under.
        val isCompleted: Boolean get() = completed
        val legIndex: Int get() = ptIndex
        val coordinate: Coordinate? get() = coord

        // Equality only looks at the identifying fields, not at progress or auxiliary data
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            // Left out of the comparison are completed, actualDepartureTime, lineName, lineId,
            // coords, both coord indices, isIndoor, mot, level, both elevations and efaId.
            if (javaClass != other?.javaClass) return false

            other as Entry

            if (state != other.state) return false
            if (ptIndex != other.ptIndex) return false
            if (index != other.index) return false
            if (name != other.name) return false
            if (areaGid != other.areaGid) return false
            if (stopGid != other.stopGid) return false
            if (coord != other.coord) return false
            if (arrivalTime != other.arrivalTime) return false
            if (departureTime != other.departureTime) return false
            return tripCode == other.tripCode
        }

        /**
         * Mixes exactly the fields equals compares, so equal entries hash alike; a null field adds
         * 0.
         */
        override fun hashCode(): Int {
            var result = state.hashCode()
            result = 31 * result + ptIndex
            result = 31 * result + index
            result = 31 * result + name.hashCode()
            result = 31 * result + (areaGid?.hashCode() ?: 0)
            result = 31 * result + (stopGid?.hashCode() ?: 0)
            result = 31 * result + (coord?.hashCode() ?: 0)
            result = 31 * result + (arrivalTime?.hashCode() ?: 0)
            result = 31 * result + (departureTime?.hashCode() ?: 0)
            result = 31 * result + (tripCode ?: 0)
            return result
        }
    }

    companion object {
        /**
         * Its single default Entry is uncompleted and therefore current, and since its state is
         * DestinationReached, entriesAt finds nothing in this table.
         */
        val empty = LookUpTable(
            entries = listOf(Entry()),
            journey = Journey()
        )

        fun Journey.asLookUpTable(): LookUpTable = fromJourney(this)

        fun fromJourney(
            journey: Journey,
        ): LookUpTable {
            // A null legs list yields no leg entries, and then t.last() below throws, so the
            // journey must produce at least one entry.
            val legs = journey.legs ?: listOf()
            val t = mutableListOf<Entry>()
            // If isWalkingSection holds, the leg becomes Walk steps. Otherwise it is expanded stop
            // by stop into EnterVehicle and ExitVehicle entries.
            legs.forEachIndexed { index, leg ->
                t.addAll(if (leg.isWalkingSection)
                    leg.singleLegEntries(index)
                else
                    leg.stopEntries(index))
            }
            // The closing entry copies the final step or stop with only its state changed. It
            // keeps that entry's ptIndex, index, name and times but is not equal to it.
            return LookUpTable(t + t.last().copy(state = EventType.DestinationReached), journey)
        }

        private fun Leg.singleLegEntries(index: Int): Sequence<Entry> {
            val origin = origin
            val destination = destination

            // Also holds when both ends are missing or both have null ids and types, so such legs
            // add no entries.
            if (origin?.locationId == destination?.locationId &&
                origin?.typeName == destination?.typeName)
                return emptySequence()

            return sequence {
                val pathDescriptions = pathDescriptions
                val coords = coords?.map { it.coord }

                // Without path descriptions the leg becomes two Walk entries: the origin at index
                // 0 and the destination at index 1. The destination spans all leg coordinates
                // through toCoordIndex.
                if (pathDescriptions == null || pathDescriptions.isEmpty()) {
                    val departureTime = origin?.let { it.getDepartureTime() }
                    val arrivalTime = origin?.let { it.getArrivalTime() }
                    val startEntry = Entry(
                        state = EventType.Walk,
                        ptIndex = index,
                        index = 0,
                        name = origin?.name ?: "",
                        lineId = null,
                        areaGid = origin?.getLineName(),
                        stopGid = origin?.resolveStopId(),
                        mot = transportation?.getModeCode() ?: -1,
                        arrivalTime = arrivalTime,
                        departureTime = departureTime,
                        coord = origin?.coord,
                        coords = coords,
                        efaId = origin?.locationId
                    )

                    val arrivalTime2 = destination?.let { it.getArrivalTime() }
                    val departureTime2 = destination?.let { it.getDepartureTime() }
                    val targetEntry = Entry(
                        state = EventType.Walk,
                        ptIndex = index,
                        index = 1,
                        name = destination?.name ?: "",
                        lineId = null,
                        areaGid = destination?.getLineName(),
                        stopGid = destination?.resolveStopId(),
                        mot = transportation?.getModeCode() ?: -1,
                        coord = destination?.coord,
                        coords = coords,
                        fromCoordIndex = 0,
                        toCoordIndex = this@singleLegEntries.coords?.size ?: 0,
                        arrivalTime = arrivalTime2,
                        departureTime = departureTime2,
                        efaId = destination?.locationId
                    )
                    yield(startEntry)
                    yield(targetEntry)
                    return@sequence
                }

                var elapsedSeconds = 0.0
                var subIndex = 0       // PathDescription level
                var lastEntry: Entry? = null
                var lastAltitude: Double? = null
                val entries = mutableListOf<Entry>()
                pathDescriptions.forEach { pathDes ->
                    elapsedSeconds += pathDes.duration
                    // Durations are summed before the time is taken, so each step is stamped with
                    // the end of its own stretch. Durations 30 and 45 give the origin departure
                    // plus 30 and plus 75 seconds. The time is null when the origin or its
                    // departure time is missing.
                    val time = origin?.getDepartureTime()
                        ?.plusFractionalSeconds(elapsedSeconds)
                    // Only the first step takes the origin's id and only the last takes the
                    // destination's; with a single path description the first branch wins.
                    val id = when (subIndex) {
                        0 -> {
                            origin?.locationId
                        }

                        pathDescriptions.size - 1 -> {
                            destination?.locationId
                        }

                        else -> {
                            null
                        }
                    }
                    val lineId = null
                    val coord = pathDes.coord
                    // The coordinate's number serves as the floor level compared against the
                    // previous step below.
                    val level = coord?.number
                    // Without an altitude of its own a step keeps the last known one
                    var altitude =
                        this@singleLegEntries.coords?.getOrNull(pathDes.fromCoordsIndex)?.altitude
                    if (altitude != null)
                        lastAltitude = altitude
                    else
                        altitude = lastAltitude
                    val previous = lastEntry
                    // A step that goes down a level while its altitude rose above the previous
                    // step's elevation takes the next step's altitude instead, if that step stays
                    // on this level. Example: previous step at level 2 with 10.0, this step at
                    // level 1 with 12.0, and next step at level 1 gives the next step's coordinate
                    // altitude. That value also becomes lastAltitude, even when null.
                    if (level != null
                        && previous?.level != null
                        && level < previous.level!!
                        && altitude != null
                        && previous.elevation != null
                        && altitude > previous.elevation!!
                        && subIndex < pathDescriptions.size - 1
                    ) {
                        val nextPD = pathDescriptions[subIndex + 1]
                        if (nextPD.coord?.number == level) {
                            altitude = this@singleLegEntries.coords!!.getOrNull(nextPD.fromCoordsIndex)?.altitude
                            lastAltitude = altitude
                        }
                    }
                    // A step without items still counts as indoor when both neighbours have items;
                    // the first and last steps only use their own.
                    var isIndoor = pathDes.hasItems()
                    if (!isIndoor &&
                        subIndex > 0 && subIndex < pathDescriptions.size - 1
                    ) {
                        val prevPD = pathDescriptions[subIndex - 1]
                        val nextPD = pathDescriptions[subIndex + 1]
                        if (prevPD.hasItems() && nextPD.hasItems()) isIndoor = true
                    }

                    // subIndex++ gives this step its position and advances the counter, so the
                    // check below sees the position plus one: subIndex > 2 keeps positions from 2
                    // on.
                    val entry = Entry(
                        state = EventType.Walk,
                        ptIndex = index,
                        index = subIndex++,
                        name = pathDes.name ?: "",
                        arrivalTime = time,
                        departureTime = time,
                        coord = pathDes.coord?.coord,
                        fromCoordIndex = pathDes.fromCoordsIndex,
                        toCoordIndex = pathDes.toCoordsIndex,
                        isIndoor = isIndoor,
                        level = level,
                        elevation = altitude,
                        mot = transportation?.getModeCode() ?: -1,
                        coords = coords,
                        lineId = lineId,
                        efaId = id
                    )

                    // Legs after the first leave out their first two steps
                    if (index == 0 || subIndex > 2)
                        entries.add(entry)

                    // Updated for dropped steps too, so the level check of the next step still
                    // compares against them.
                    lastEntry = entry
                }
                // Kept entries retain their original positions, so a later leg's steps start at
                // index 2.
                yieldAll(entries)
            }
        }

        private fun Leg.stopEntries(index: Int): Sequence<Entry> {
            // Every stop entry of the leg shares this full coordinate list.
            val coords = coords?.map { it.coord }
            val transportation = transportation
            // Stops are indexed before filtering, so index stays the stop's position in
            // stopSequence. If the first stop has no times, the leg has no EnterVehicle entry and
            // starts at an ExitVehicle with index 1.
            return stopSequence.orEmpty().asSequence().mapIndexed { i, stop ->
                Entry(state = if (i == 0) EventType.EnterVehicle else EventType.ExitVehicle,
                    name = stop.name,
                    lineName = transportation?.name,
                    areaGid = stop.getLineName(),
                    stopGid = stop.resolveStopId(),
                    lineId = transportation?.id,
                    tripCode = transportation?.product?.id,
                    arrivalTime = stop.getArrivalTime(),
                    departureTime = stop.getDepartureTime(),
                    ptIndex = index, index = i,
                    mot = transportation?.getModeCode() ?: -1,
                    coord = stop.coord, coords = coords,
                    level =  stop.niveau,
                    efaId = stop.locationId)
            }
                .filter { it.arrivalTime != null || it.departureTime != null }
        }
    }
}
