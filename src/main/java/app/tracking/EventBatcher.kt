/*
 * EventBatcher turns a trip's growing event list into one Bundle2 record per call, holding only
 * what came after the previous send. split rejects calls with nothing new, asks findBatch which
 * waypoints to include, and slices off the unsent events. createRecord then takes the begin and
 * end times from those events and trims beacons, logs and check-out infos to that window. The
 * LastSentInfo that split returns has to be passed into the next split call so that both indices
 * carry on from there.
 */
package app.tracking

import app.device.DateTime
import app.tracking.TrackingStorage.LastSentInfo
import kotlin.math.max

internal class EventBatcher {
  /**
   * Creates a [Bundle2] object that is ready to be sent.
   */
  private fun createRecord(
    tripId: String,
    clientName: String?,
    organizationName: String?,
    wayPoints: List<Bundle2.WayPoint>?,
    events: List<Event>,
    beacons: List<Bundle2.Beacon>,
    additionalInfo: Bundle2.AdditionalInfo?,
    sentTime: DateTime,
    logs: List<Bundle2.LogEntry>?,
    checkOutInfos: List<Bundle2.CheckOutInfo>?,
    properties: Map<String, String>?,
  ): Bundle2 {

    // The first and last events give begin and end, so events must be in time order with non-null
    // datetimes; split never passes an empty list here.
    val timestamps = Bundle2.Timestamps(events.first().datetime!!, events.last().datetime!!, sentTime)

    // Client and organization names are always sent lower-cased.
    val lowerCaseClientName = clientName?.lowercase()
    val lowerCaseOrganizationName = organizationName?.lowercase()

    val beaconsWithinBeginEnd = beacons.filter {
      it.datetime >= timestamps.begin && it.datetime <= timestamps.end // both are inclusive
    }

    val logsWithinBeginEnd = logs?.filter {
      it.datetime >= timestamps.begin && it.datetime <= timestamps.end // both are inclusive
    }

    val checkOutInfosWithinBeginEnd = checkOutInfos?.filter {
      it.datetime >= timestamps.begin && it.datetime <= timestamps.end // both are inclusive
    }

    return Bundle2(
      tripId,
      clientName = lowerCaseClientName,
      organizationName = lowerCaseOrganizationName,
      timestamps = timestamps,
      wayPoints = wayPoints,
      beacons = beaconsWithinBeginEnd,
      additionalInfo = additionalInfo,
      rawData = events,
      logs = logsWithinBeginEnd,
      checkOutInfo = checkOutInfosWithinBeginEnd,
      properties = properties,
    )
  }

  /**
   * Groups [Event]s to [Bundle2.WayPoint]s for sending
   */
  private fun findBatch(
    events: List<Event>,
    lastSent: LastSentInfo?,
    matchEvent: (Event.StopInfo) -> Boolean,
  ): Pair<List<Bundle2.WayPoint>, Int>? {

    // The waypoints are rebuilt from all events on every call, so the stored indices point into
    // this full list.
    val sortedWayPoints = Bundle2.WayPoint.fromEvents(events, matchEvent)

    if (sortedWayPoints.isEmpty()) {
      return null
    }

    // A negative index means no waypoint has been sent yet, so every waypoint goes out.
    if (lastSent == null || lastSent.lastWayPointIdx < 0) {
      // first batching ever
      return Pair(sortedWayPoints, sortedWayPoints.size)
    }

    val lastSentWayPoint = sortedWayPoints[lastSent.lastWayPointIdx]
    val lastWayPoint = sortedWayPoints.last()

    // The newest waypoint counts as a change if its first stop id or its appear time differs from
    // the last sent one.
    val stopChanged =
      lastWayPoint.stops!![0].id != lastSentWayPoint.stops!![0].id ||
        lastWayPoint.appearTime != lastSentWayPoint.appearTime

    // This is true when the last sent waypoint's disappear time falls after the last sent event,
    // so it may have changed since that send.
    val lastWayPointOpen = lastSentWayPoint.disappearTime != null &&
      lastSentWayPoint.disappearTime!! > events[lastSent.lastEventIdx].datetime!!

    if (!stopChanged && !lastWayPointOpen) {
      // nothing to take care about...
      return null
    }

    // For example, with last index 3 and 6 waypoints, an open waypoint gives items 3 to 5 and a
    // closed one gives items 4 to 5.
    val batch = sortedWayPoints.subList(
      // keep the last sent waypoint if it is still open
      lastSent.lastWayPointIdx + if (lastWayPointOpen) 0 else 1,
      sortedWayPoints.size,
    )

    return Pair(batch, sortedWayPoints.size)
  }

  fun split(
    tripId: String,
    clientName: String?,
    organizationName: String?,
    events: List<Event>,
    beacons: List<Bundle2.Beacon>,
    lastSent: LastSentInfo?,
    additionalInfo: Bundle2.AdditionalInfo?,
    sentTime: DateTime,
    logs: List<Bundle2.LogEntry>?,
    properties: Map<String, String>?,
    checkOutInfos: List<Bundle2.CheckOutInfo>?,
    validStopPredicate: (Event.StopInfo) -> Boolean,
  ): Pair<Bundle2, LastSentInfo>? {

    if (events.isEmpty()) {
      return null
    }

    if (lastSent != null && lastSent.lastEventIdx == events.size - 1) {
      // nothing new to send here
      return null
    }

    val batch = findBatch(events, lastSent, validStopPredicate)
    val wayPoints = batch?.first
    // second holds the waypoint count, so subtracting 1 gives the last index; with no batch this
    // is -1.
    val lastWayPointIdx = (batch?.second ?: 0) - 1

    // Only events after the last sent index are included; on the first send, all events are.
    val eventBatch = lastSent?.let {
      events.subList(it.lastEventIdx + 1, events.size)
    } ?: events

    val record = createRecord(
      tripId,
      clientName,
      organizationName,
      wayPoints,
      eventBatch,
      beacons,
      additionalInfo,
      sentTime,
      logs,
      checkOutInfos,
      properties,
    )

    // max keeps the waypoint index from going backwards. With no earlier info and no waypoints, it
    // is max(-1, -1) = -1.
    val newLastSent = LastSentInfo(
      lastEventIdx = events.size - 1,
      lastWayPointIdx = max(lastSent?.lastWayPointIdx ?: -1, lastWayPointIdx),
    )
    return Pair(record, newLastSent)
  }
}
