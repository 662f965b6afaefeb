package app.alnebex

import app.logging.LoggerFactory
import app.device.DateTime
import app.device.Environment
import ie.PeriodicTimer
import app.controller.CurrentTrip
import app.controller.Notification2
import app.controller.NotificationType
import app.controller.Stop
import app.config.Configuration
import net.belteria.common.util.LocationPermissions
import net.belteria.common.util.LocationPermissions.Accuracy
import net.belteria.common.util.LocationPermissions.PermissionLevel
import net.belteria.common.util.LocationTracker
import app.checkin.CheckOutPayload
import app.velvadex.CheckOutRule
import app.mapping.toTrip
import app.tracking.Event
import kotlin.time.Duration.Companion.seconds

class TripNotifier(
  var trip: CurrentTrip,
  private val config: Configuration,
  private val locator: Environment?,
  events: List<Event>?,
  private val onNewNotification: (CheckOutRule.Result, Stop) -> Unit,
) {

  private var lastStopEvent: Event? = null
  private var checkTimer: PeriodicTimer? = null

  private var active = true
  private var dateTime: DateTime = config.toTrip()
  private val checks: List<CheckOutRule> = config.evaluateRules(trip)
  private val stopFilter = config.areaOfValidity
  private val isManual = locator == null

  private val logger = LoggerFactory.getLogger("Supervisor")

  init {
    // replay pending events unless the trip already has check-out info
    if (events != null) {
      if (trip.checkOutInfo == null) {
        processEvents(events)
      }
    }
  }

  /** watches the Location services and checks if they are enabled and
   * validates on each change that they are (if enabled)
   */
  private val permissionWatcher =
    locator?.let {
      LocationTracker(it) { permission, accuracy ->
        logger.debug { "LocationPermission changed: permission: $permission, acc: $accuracy" }
        if (active) { // only react on perm changes if the supervisor wasn't stopped already
          evaluatePermission(permission, accuracy)
        }
      }
    }

  /**
   * Must follow the replay so a permission notification can use the replayed last stop.
   */
  init {
    // check fresh location permissions unless the trip already has check-out info
    if (trip.checkOutInfo == null) {
      checkPermissions()
    }
    startPeriodicCheck()
  }

  /**
   * Calls the current state of the Localization so the state is fresh
   */
  fun checkPermissions() {
    locator ?: return // in manual mode, locator is null
    evaluatePermission(
      LocationPermissions.getPermissionLevel(locator),
      LocationPermissions.getAccuracy(locator),
    )
  }

  private fun evaluatePermission(
    permission: PermissionLevel, accuracy: Accuracy
  ): Boolean {
    // Only FINE accuracy with at least WHEN_IN_USE passes; anything else emits a
    // missing-permission check-out.
    if (accuracy == Accuracy.FINE && permission >= PermissionLevel.WHEN_IN_USE) return true

    val overlay = CheckOutRule.Result(
      notification = Notification2.create(NotificationType.MissingLocationPermission, true),
      checkOutType = CheckOutPayload.CheckOutType.BeOutMissingLocationPermission
    )
    emitNotification(overlay)

    return false
  }

  private fun startPeriodicCheck() {
    if (isManual) return // in manual mode we don't care about doing background checks; also checkTimer is irrelevant (null)
    // Prevents a second timer when called again.
    if (checkTimer != null) return
    checkTimer = PeriodicTimer("CiBo 1 minute check", 60.0) {
      if (!active) return@PeriodicTimer true

      val checkOutInfo = trip.checkOutInfo
      if (checkOutInfo == null) {
        processEvent(null)
        return@PeriodicTimer true
      }

      val diff = DateTime().secondsSince(checkOutInfo.dateTime)
      val duration = diff.seconds
      val waitTime = duration.inWholeMinutes.toInt()
      // Re-sends the stored check-out only for a positive multiple of 10, e.g. 120 resends, 125
      // does not.
      if (waitTime > 0 && waitTime % 10 == 0) {
        val result = CheckOutRule.Result(
          notification = checkOutInfo.notification,
          checkOutType = checkOutInfo.type,
          checkOutStop = null,
          checkOutDateTime = checkOutInfo.dateTime,
        )
        onNewNotification(result, checkOutInfo.stop)
      }
      true
    }
  }

  private fun processEvent(event: Event?) {
    dateTime = config.toTrip()
    if (event?.action == Event.Action.StopFound) {
      if (event.stopInfo?.any { stopFilter.matchesStop(it) } == true) {
        lastStopEvent = event
      }
    }

    // mapNotNull evaluates every rule first, so all rule state advances; only the first result is
    // emitted, so order in checks sets priority.
    for (r in checks.mapNotNull { it.update(dateTime, event) }) {
      emitNotification(r)
      return
    }
  }

  private fun processEvents(events: List<Event>) {
    for (event in events) {
      if (event.action == Event.Action.StopFound) {
        if (event.stopInfo?.any { stopFilter.matchesStop(it) } == true) {
          lastStopEvent = event
        }
      }
      // Results are discarded: replaying only advances rule state and lastStopEvent, emitting
      // nothing.
      for (check in checks) {
        check.update(event.datetime ?: dateTime, event)
      }
    }
  }

  private fun emitNotification(result: CheckOutRule.Result) {
    if (!active) return

    // default checkout stop it the last stop
    val stopInfo = result.checkOutStop ?: lastStopEvent?.stopInfo?.last()
    val stop = if (stopInfo != null) {
      // Parent name and id win over the stop's own, so a parent stop is reported.
      val stopName = stopInfo.parentName ?: stopInfo.name
      val stopId = stopInfo.parentId ?: stopInfo.stopId
      // Throws if fromStopInfo returns null.
      Stop.fromStopData(stopInfo.copy(stopId = stopId, name = stopName))!!
    } else {
      trip.checkInLocation
    }

    // update the checkedout stop (type/name/id)
    val notif = result.notification?.let {
      // CheckOutStarted is rebuilt with the stop; other notifications just get the stop copied in.
      if (it.code == NotificationType.CheckOutStarted.code) {
        Notification2.create(
          NotificationType.CheckOutStarted, it.isForcedCheckOut, stop
        )
      } else it.copy(stop = stop)
    }
    val r = result.copy(notification = notif)
    onNewNotification(r, stop)
  }

  fun stop() {
    // Cleared first so callbacks already running become no-ops.
    active = false
    permissionWatcher?.stop()
    checkTimer?.cancel()
    checkTimer = null
  }

  fun onEvent(event: Event) {
    processEvent(event)
  }

  fun onTypeChanged(code: Int, value: Int) {
    val nType = NotificationType.fromCode(code) ?: return
    for (r in checks.mapNotNull { it.evaluate(nType, value) }) {
      // Marked as a user action; only the first matching rule result is emitted.
      emitNotification(r.copy(isUserAction = true))
      return
    }
  }
}
