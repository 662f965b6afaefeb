package app.tracking

import app.device.DeviceInfo
import app.device.Environment
import app.logging.LoggerFactory
import gis.provider.source.DataSourceFactory
import kotlin.math.absoluteValue
import kotlin.math.max
import kotlin.math.min

private val bundleTag = LoggerFactory.getLogger("Bundle")

val bundleBuilderTag = LoggerFactory.getLogger("BundleBuilder")

fun Bundle2.AdditionalInfo.Companion.buildBundle(context: Environment): Bundle2.AdditionalInfo {
    val deviceInfo = DeviceInfo(environment = context)
    val dataVersion = DataSourceFactory()
        .createProviderFromHolder(context)
        .dataVersion

    return Bundle2.AdditionalInfo(
        deviceOS = deviceInfo.platform,
        deviceVersion = deviceInfo.release,
        deviceName = deviceInfo.deviceName,
        deviceModel = deviceInfo.model,
        appVersion = deviceInfo.appVersion,
        dataVersion = dataVersion.name,
        appName = deviceInfo.appName,
    )
}

fun Bundle2.WayPoint.Companion.fromEvents(
    events: List<Event>,
    validStopPredicate: (Event.StopInfo) -> Boolean,
): List<Bundle2.WayPoint> {
    val eventsSequence = Event.createFilledSequence(events).toList()

    if (eventsSequence.isEmpty()) {
        return emptyList()
    }

    val validStopFilter = { stops: List<Event.StopInfo> ->
        stops.any(validStopPredicate)
    }

    // Splits events into index ranges, one per waypoint. Start or StopFound closes any open range
    // including itself, so that event also opens the next range. Events without stopInfo never
    // bound a range, which is why every range's first event has non-null stopInfo.
    val foundLostGroups = sequence<IntRange> {
        var prev: Int = -1

        eventsSequence.forEachIndexed { i, event ->
            when (event.action) {
                Event.Action.Start, Event.Action.StopFound -> {
                    if (event.stopInfo == null) return@forEachIndexed
                    if (prev != -1) {
                        yield(IntRange(prev, i))
                    }
                    prev = i
                }

                Event.Action.Stop -> {
                    if (event.stopInfo == null) return@forEachIndexed
                    if (prev != -1) {
                        // A Stop ends the open range just before itself and always forms its own
                        // one-event range.
                        yield(prev until i)
                        prev = -1
                    }

                    yield(IntRange(i, i))
                }

                Event.Action.StopLost -> {
                    // StopLost only closes an open range, including itself; with nothing open it
                    // is ignored.
                    if (event.stopInfo == null || prev == -1) return@forEachIndexed
                    yield(IntRange(prev, i))
                    prev = -1
                }

                else -> {}
            }
        }

        if (prev != -1) {
            // A range still open at the end runs to the last event.
            yield(prev until eventsSequence.size)
        }
    }.let { list ->
        buildList<IntRange> {
            // Ranges are merged in order. The first range is added without the valid-stop check,
            // and later ranges with no valid stop are dropped.
            list.forEach { item ->
                if (this.isNotEmpty()) {
                    val lastItem = this.last()

                    val prevStopId = eventsSequence[lastItem.first].stopInfo!!.first()
                    val prevDate = eventsSequence[lastItem.first].datetime

                    val currentEvent = eventsSequence[item.first]
                    val currentEventStops = currentEvent.stopInfo!!

                    if (!validStopFilter(currentEventStops)) {
                        return@forEach
                    }

                    // Stops match when their parentId, or stopId if parentId is null, equals that
                    // of the first stop of the previous range's first event.
                    if (currentEventStops.any { (it.parentId ?: it.stopId) == (prevStopId.parentId ?: prevStopId.stopId) }) {
                        val dateDiff = currentEvent.datetime!!.secondsSince(prevDate!!)

                        val isPrevStop = currentEvent.action == Event.Action.Stop
                        // 10 * 60 = 600 seconds, so a repeat of the same stop 599 s later is
                        // merged into the previous range.
                        val isGroupBelow10Min = dateDiff < 10 * 60

                        if (isPrevStop) {
                            val prevStopEvent = eventsSequence[lastItem.last]
                            if (eventsSequence[lastItem.first].action == Event.Action.Stop || prevStopEvent.action == Event.Action.Stop) {
                                // предыдущая группа уже начинается или заканчивается остановкой — не объединяем
                                return@forEach
                            }

                            removeLast()
                            add(element = IntRange(lastItem.first, item.last))
                            return@forEach
                        } else if (isGroupBelow10Min) {
                            removeLast()
                            add(element = IntRange(lastItem.first, item.last))
                            return@forEach
                        }
                    }
                }

                add(element = item)
            }
        }
    }

    val vehicleKeysOverThreshold = eventsSequence.vehicleKeysOverThreshold()

    return buildList(capacity = foundLostGroups.size) {
        foundLostGroups.forEach { group ->
            val wayPointEvents = eventsSequence.slice(indices = group)
            val first = wayPointEvents.first()
            val last = wayPointEvents.last()

            // A one-event Stop range has no disappear event, and neither does a range ending in
            // Start or StopFound.
            val disappearEvent = last.takeIf {
                it.action == Event.Action.StopLost || (it.action == Event.Action.Stop && it != first)
            }

            // Null pair when no event has an altitude.
            val (altitudeMin, altitudeMax) = wayPointEvents.getSpeedRange()

            add(
                element = Bundle2.WayPoint(
                    appearTime = first.datetime,
                    disappearTime = disappearEvent?.datetime,
                    locationAppear = first.location,
                    locationDisappear = disappearEvent?.location,
                    minAltitude = altitudeMin,
                    maxAltitude = altitudeMax,
                    stops = first.stopInfo!!.groupBy { it.parentId }.map {
                        it.value.map { stop ->

                            // id — это stopId, а если его нет — parentId;
                            // parentId передаётся, только если он отличается от id
                            val id = stop.stopId ?: stop.parentId!!
                            val parentId = stop.parentId.takeIf { id != it }

                            Bundle2.Stop(
                                name = (stop.parentName ?: stop.name)!!,
                                id = id,
                                parentId = parentId,
                                omc = stop.omc,
                                level = stop.level,
                                distance = stop.distance,
                                zones = stop.nets?.map { transport ->
                                    Bundle2.Stop.Zone(
                                        name = transport.name,
                                        zones = transport.zones,
                                    )
                                },
                            )
                        }
                    }.flatten().distinctBy { it.id },
                    lines = wayPointEvents.asSequence()
                        .mapNotNull { it.vehicleInfo }
                        .flatten()
                        .filter { it in vehicleKeysOverThreshold && it.lineName != null && it.direction != null }
                        .distinctBy { Pair(it.lineName, it.direction) }
                        .map {
                            Bundle2.Line(
                                line = it.lineName!!,
                                direction = it.direction!!,
                                id = it.vehicleId,
                            )
                        }
                        .toList(),
                ),
            )
        }
    }
}

/**
 * Returns the min and max estimatedHeight, skipping events with no altitude, or nulls when none
 * remain.
 */
private fun List<Event>.getSpeedRange(): Pair<Double?, Double?> {
    if (this.isEmpty()) return Pair(first = null, second = null)

    var min = Double.MAX_VALUE
    var max = -Double.MAX_VALUE
    this.forEach {
        val value = it.altitude?.estimatedHeight ?: return@forEach

        min = min(min, value)
        max = max(max, value)
    }

    return if (min == Double.MAX_VALUE || max == -Double.MAX_VALUE) {
        Pair(first = null, second = null)
    } else {
        Pair(first = min, second = max)
    }
}

/**
 * Находит транспорт, у которого суммарная разница между его временем и временем
 * последующих событий больше 120
 */
private fun List<Event>.vehicleKeysOverThreshold(): Set<Event.VehicleInfo> {
    var previousTimestamp: List<Event.VehicleInfo> = emptyList()
    return buildMap {
        this@vehicleKeysOverThreshold.forEach { event ->
            if (event.action == Event.Action.VehicleUpdate) {
                // Each vehicle from the previous update gets the absolute seconds between its own
                // timestamp and this update. For example, a timestamp 90 s before this update adds
                // 90.0.
                previousTimestamp.forEach { key ->
                    put(
                        key = key,
                        value = (get(key) ?: 0.0) + key.timestamp.secondsSince(event.datetime!!).absoluteValue,
                    )
                }
                previousTimestamp = event.vehicleInfo ?: emptyList()
            }
        }

        // The last event's time closes the vehicles from the final update, even when it is not a
        // VehicleUpdate.
        this@vehicleKeysOverThreshold.last().let { event ->
            previousTimestamp.forEach { key ->
                put(
                    key = key,
                    value = (get(key) ?: 0.0) + key.timestamp.secondsSince(event.datetime!!).absoluteValue,
                )
            }
        }
    }.filter {
        // Strictly over 120 s in total, so two gaps of 60 s give exactly 120.0 and the vehicle is
        // excluded.
        it.value > 120.0
    }.keys
}
