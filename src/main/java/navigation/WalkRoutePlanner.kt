/*
 * Advances a walking leg through a look-up table of route entries when stops are lost or found,
 * altitude changes or the location moves. Every handler reads only the first table and returns
 * null unless its current entry is in the Walk state; otherwise it returns the RouteResult of
 * advanceTo. Altitude handling keeps a calibration offset between measured height and planned
 * elevation, which onLookUpTableChanged clears whenever the current entry's ptIndex changes.
 * Location handling snaps the position onto the current entry's coordinates to pick the entry to
 * jump to.
 */
package navigation

import app.device.DateTime
import app.navigation.findNearestSegment
import app.navigation.hasPlaceWithGlobalId
import app.navigation.hasPlaceWithId
import app.navigation.isVehicleExit
import app.tracking.Event
import logging.Logger
import kotlin.math.abs

class WalkRoutePlanner(logger: Logger) : Behavior(logger) {
    /**
     * Offset added to measured height to match planned elevations; 0.0 means uncalibrated, so a
     * calibration that yields exactly 0.0 is redone on the next altitude event.
     */
    private var elevationOffset = 0.0
    /**
     * Starts at -1, so the first table change with any other ptIndex records that index and clears
     * the offset.
     */
    private var lastRouteId = -1

    override fun onLookUpTableChanged(lookUpTable: LookUpTable) {
        val entry = lookUpTable.current
        if (entry.ptIndex != lastRouteId) {
            elevationOffset = 0.0
            lastRouteId = entry.ptIndex
        }
    }

    override fun onStopLost(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>,
    ): RouteResult? {
        val lookUpTable = lookUpTables.first()
        if (lookUpTable.current.state != TravelMode.Walk) return null
        if (lookUpTable.current.mot != 99) return null

        // Picks the first uncompleted exit whose stop global id appears in the lost stop's info;
        // the result advances to the entry after it.
        val exit = lookUpTable.entries.firstOrNull { entry ->
            entry.state === EventType.ExitVehicle && hasPlaceWithGlobalId(stopInfo, entry.stopGid) && !entry.completed
        }
        return if (exit != null) lookUpTable.advanceTo(dateTime, lookUpTable.nextOf(exit)) else null
    }

    override fun onStopFound(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        stopInfo: List<Event.StopInfo>,
    ): RouteResult? {
        val lookUpTable = lookUpTables.first()
        if (lookUpTable.current.state != TravelMode.Walk) return null

        // walk to next stop if we are in the stop area
        val nextStop = lookUpTable.entries.firstOrNull { entry ->
            entry.state === EventType.EnterVehicle && hasPlaceWithId(stopInfo, entry.areaGid) && !entry.completed
        }.let { entry ->
            if (entry != null && entry.level == lookUpTable.current.level) {
                // An enter entry in the stop area is used only when it is on the same level as the
                // current entry.
                entry
            } else {
                // Not yet within stop and area ID or level mismatch
                val exit = lookUpTable.entries.firstOrNull { entry ->
                    entry.state === EventType.ExitVehicle && hasPlaceWithGlobalId(stopInfo, entry.stopGid) && !entry.completed
                } ?: return null

                // a vehicle exit is advanced to the following entry
                if (isVehicleExit(lookUpTable, exit)) {
                    lookUpTable.findFirstAtOrAfter(exit)
                } else {
                    exit
                }
            }
        }

        return lookUpTable.advanceTo(dateTime, nextStop)
    }

    override fun onAltitudeUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        altitude: Event.Altitude,
    ): RouteResult? {
        val lookUpTable = lookUpTables.first()
        val entry = lookUpTable.current
        if (entry.state != TravelMode.Walk) return null

        val firstEntry = lookUpTable.findFirstOrNullOf(entry)
        // An indoor entry that is the first of its group is skipped straight to the next index,
        // passing a time 10 seconds after dateTime.
        if (entry == firstEntry && entry.isIndoor) {
            return lookUpTable.advanceTo(dateTime, lookUpTable.findNextIndex(), dateTime.plusSeconds(10))
        }

        val height = altitude.estimatedHeight ?: return null
        // Calibrates once: with planned elevation 120.0 and measured height 100.0 the offset is
        // 20.0, so a later height of 104.0 maps to 124.0.
        if (elevationOffset == 0.0) {
            elevationOffset = (entry.elevation ?: 0.0) - height
            logger.debug { "Setting elevationOffset to $elevationOffset" }
        }
        // The offset is calibrated even outdoors, but level switching only happens on indoor
        // entries.
        if (!entry.isIndoor) return null

        val elevation = height + elevationOffset
        val list = ArrayList<LookUpTable.Entry>()
        // Keeps the first entry of each run of equal levels, so levels 0,0,1,1,0 become 0,1,0.
        for ((i, entry) in lookUpTable.entriesAt(entry.ptIndex).withIndex()) {
            if (i == 0 || entry.level != list.last().level) {
                list.add(entry)
            }
        }
        // Keys each candidate by its distance from the corrected elevation and takes the smallest
        // key; at 124.0, entries at 120.0 and 126.0 get keys 4.0 and 2.0, so 126.0 wins. Equal
        // distances share one key and associateBy keeps the later entry.
        val e = list.associateBy { entry -> abs((entry.elevation ?: 0.0) - elevation) }
            .entries.sortedWith(EntryKeyComparator()).firstOrNull()
        val next = e?.value ?: return null
        if (next.level == entry.level) return null
        // Targets the last entry of the current entry's group that lies on the chosen level.
        val nextEntry = lookUpTable.entriesFor(entry).last { entry -> entry.level == next.level }
        // When the group's first entry is already on the chosen level, an outdoor entry at or
        // after the match on the same ptIndex is taken first.
        return if (lookUpTable.findFirstOrNullOf(entry)?.level == next.level) {
            // prefer to get "outdoor" when walking on the same route
            val outdoor = lookUpTable.entries.firstOrNull { entry ->
                entry.ptIndex == next.ptIndex && (entry.index >= next.index && !entry.isIndoor)
            }
            if (outdoor != null) {
                logger.info(RemainingWalkMessage)
                lookUpTable.advanceTo(dateTime, outdoor)
            } else {
                lookUpTable.advanceTo(dateTime, nextEntry)
            }
        } else {
            lookUpTable.advanceTo(dateTime, nextEntry)
        }
    }

    object RemainingWalkMessage : () -> String {
        override fun invoke(): String {
            return "Changing to remaining outdoor walk"
        }
    }

    override fun onLocationUpdate(
        lookUpTables: List<LookUpTable>,
        dateTime: DateTime,
        location: Event.Location,
    ): RouteResult? {
        val lookUpTable = lookUpTables.first()
        val entry = lookUpTable.current
        if (entry.state != TravelMode.Walk) return null

        val prevEntry = lookUpTable.previousOf(entry)
        val firstEntry = lookUpTable.findFirstOrNullOf(entry)
        if (entry.isIndoor && entry == firstEntry) {
            return lookUpTable.advanceTo(dateTime, lookUpTable.findNextIndex(), dateTime.plusSeconds(10))
        }

        // Indoors, location is used only when the previous entry was an outdoor walk; otherwise
        // the position is ignored.
        if (entry.isIndoor && (prevEntry.isIndoor || prevEntry.state != TravelMode.Walk)) {
            return null
        }

        val loc = location.wgs84 ?: return null
        val coords = entry.coords ?: return null
        val snap = findNearestSegment(coords, loc)
        // A negative segment index means the location could not be snapped onto the path.
        if (snap.segmentIndex < 0) return null

        // The target is the first entry on the same ptIndex whose path starts at or after the
        // snapped coordinate index.
        val advanceTo = lookUpTable.entries.firstOrNull { it.ptIndex == entry.ptIndex && it.fromCoordIndex >= snap.coordIndex }

        if (advanceTo == entry) return null
        if (advanceTo == null || advanceTo == firstEntry) {
            // only advance when close to the end of the walk's path
            val d = coords.last().distanceTo(loc) < 30.0
            return if (d) {
                lookUpTable.advanceTo(dateTime, lookUpTable.findNextIndex())
            } else null
        }

        val advanceToPrev = lookUpTable.previousOf(advanceTo)
        if (advanceTo.isIndoor && advanceToPrev.isIndoor) {
            // Between two indoor entries, prefers a later entry of the same group on the same
            // level, falling back to the snapped entry.
            val sameStop = lookUpTable.entriesFor(advanceTo).asSequence()
                .filter(ArrivalTimeFilter(advanceTo))
                .filter(SameStopFilter(advanceTo))
                .firstOrNull()
            return lookUpTable.advanceTo(dateTime, sameStop ?: advanceTo)
        }
        return lookUpTable.advanceTo(dateTime, advanceTo)
    }

    /**
     * Orders map entries by their Double key in ascending order.
     */
    class EntryKeyComparator<T> : Comparator<Map.Entry<Double, T>> {
        override fun compare(o1: Map.Entry<Double, T>, o2: Map.Entry<Double, T>): Int {
            return compareValues(o1.key, o2.key)
        }
    }

    /**
     * Accepts entries on the same level as the given entry.
     */
    class SameStopFilter(private val entry: LookUpTable.Entry) : (LookUpTable.Entry) -> Boolean {
        override fun invoke(p1: LookUpTable.Entry): Boolean {
            return p1.level == entry.level
        }
    }

    /**
     * Accepts entries whose index is strictly greater than the given entry's.
     */
    class ArrivalTimeFilter(private val entry: LookUpTable.Entry) : (LookUpTable.Entry) -> Boolean {
        override fun invoke(p1: LookUpTable.Entry): Boolean {
            return p1.index > entry.index
        }
    }

    /**
     * Actions this behavior exposes, listed in a fixed order.
     */
    override val actions: List<Action>
        get() = listOf(
            Action(Action.ActionType.RecalculateFromCurrentLocation),
            Action(Action.ActionType.DestinationArrived),
            Action(Action.ActionType.Stop),
        )
}
