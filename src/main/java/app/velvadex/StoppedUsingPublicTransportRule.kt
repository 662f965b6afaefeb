package app.velvadex

import app.device.DateTime
import kotlin.math.abs
import app.controller.Notification2
import app.controller.NotificationType
import app.controller.Stop
import app.checkin.CheckOutPayload.CheckOutType
import app.alnebex.DateTimeCheck
import app.alnebex.DateTimeIntervalCheck
import app.mapping.toStop
import app.tracking.Event


class StoppedUsingPublicTransportRule : CheckOutRule {
    private var activeTimer: DateTimeCheck? = null
    private var pendingWarning: DateTimeIntervalCheck? = null
    private var lastLocation: Event? = null
    private var stopInfo: Stop? = null
    private var stopLost = false
    private var speedSum = 0.0
    private var sampleCount = 0
    private var vehicles: List<Event.VehicleInfo> = emptyList()
    private var stopTime = DateTime()

    private fun buildStoppedNotice(): CheckOutRule.Result {
        return CheckOutRule.Result(
            Notification2.create(NotificationType.StoppedUsingPublicTransportBeOut, true, stopInfo),
            CheckOutType.BeOutStoppedUsingPublicTransport
        )
    }

    private fun clearTracking() {
        activeTimer = null
        pendingWarning = null
        stopLost = false
        sampleCount = 0
        speedSum = 0.0
    }

    fun resetState() {
        clearTracking()
    }

    private fun processEvent(now: DateTime, event: Event?) {
        event ?: return
        when (event.action) {
            Event.Action.LocationUpdate -> {
                // Runs before lastLocation is replaced, so computed speed uses the previous fix.
                event.location?.let { accumulateSpeed(now, it) }
                lastLocation = event
            }

            Event.Action.VehicleUpdate -> vehicles = event.vehicleInfo ?: emptyList()
            // StopFound drops timers and samples, cancelling any pending notice.
            Event.Action.StopFound -> clearTracking()
            Event.Action.StopLost -> {
                stopInfo = event.stopInfo?.firstOrNull()?.toStop()
                stopTime = now
                stopLost = true
            }

            else -> {}
        }
    }

    private fun accumulateSpeed(now: DateTime, location: Event.Location) {
        // Speed samples are collected only after a StopLost.
        if (!stopLost) return
        // Accuracy over 300 discards all samples and timers; missing accuracy counts as 0.
        if ((location.accuracy ?: 0) > 300) {
            clearTracking()
            return
        }
        val reportedSpeed = location.speed
        if (reportedSpeed != null && reportedSpeed > 0) {
            // Below 0.27 m/s, about 1 km/h, a sample is ignored. A positive reported speed is used
            // instead of one computed from positions.
            if (reportedSpeed > 0.27) {
                speedSum += reportedSpeed
                sampleCount++
            }
            return
        }
        val prev = lastLocation ?: return
        val currentCoord = location.wgs84 ?: return
        val prevCoord = prev.location?.wgs84 ?: return
        val dist = currentCoord.distanceTo(prevCoord)
        // Example: 30 m between fixes 10 s apart gives 3 m/s.
        val computedSpeed = dist / abs(now.secondsSince(prev.datetime ?: now))
        if (computedSpeed > 0.27) {
            speedSum += computedSpeed
            sampleCount++
        }
    }

    private fun buildWarningNotice(): CheckOutRule.Result {
        return CheckOutRule.Result(
            Notification2.create(
                NotificationType.StoppedUsingPublicTransportWarning, isForcedCheckOut = false, stopInfo,
                maxDuration = 2, currentDuration = 0
            ),
            CheckOutType.BeOutStoppedUsingPublicTransport
        )
    }

    override fun evaluate(notificationCode: NotificationType, actionCode: Int): CheckOutRule.Result? {
        if (notificationCode != NotificationType.StoppedUsingPublicTransportBeOut &&
            notificationCode != NotificationType.StoppedUsingPublicTransportWarning
        ) return null

        when (actionCode) {
            Notification2.UserAction.continueJourney.code -> {
                // Clears everything; sampling restarts only after the next StopLost.
                resetState()
                return CheckOutRule.Result.cancelled(CheckOutType.BeOutStoppedUsingPublicTransport, true)
            }

            Notification2.UserAction.checkOut.code -> {
                // Only the timer is dropped here; pendingWarning stays armed.
                activeTimer = null
                return CheckOutRule.Result(
                    Notification2.create(NotificationType.CheckOutStarted, true),
                    CheckOutType.BeOutStoppedUsingPublicTransport,
                    isUserAction = true
                )
            }

            else -> return null
        }
    }

    override fun update(now: DateTime, event: Event?): CheckOutRule.Result? {
        processEvent(now, event)
        // An armed timer blocks every other check until it fires; firing clears all tracking,
        // pendingWarning included.
        activeTimer?.let { timer ->
            if (timer.shouldFire(now)) {
                clearTracking()
                return timer.result
            }
        }
        if (activeTimer != null) return null
        // pendingWarning is reached only when activeTimer was dropped without clearTracking, as
        // after checkOut. When due it re-arms a 120 s timer and repeats the warning.
        pendingWarning?.let { warning ->
            if (warning.shouldFire(now)) {
                activeTimer = DateTimeCheck(
                    now.plusSeconds(120),
                    buildStoppedNotice()
                )
                pendingWarning = null
                return warning.result
            }
            return null
        }
        // Needs a lost stop, no vehicles, 60 s since the stop was lost and at least one sample.
        if (!stopLost || vehicles.isNotEmpty()) return null
        if (now.secondsSince(stopTime) < 60) return null
        if (sampleCount == 0) return null
        // Example: samples 1.0 and 2.0 m/s average 1.5 m/s, 5.4 km/h, so the warning is sent.
        val avgSpeed = speedSum / sampleCount
        val speedKmh = avgSpeed * 3.6
        if (speedKmh > 10.0) {
            clearTracking()
            return null
        }
        activeTimer = DateTimeCheck(
            now.plusSeconds(120),
            buildStoppedNotice()
        )
        pendingWarning = DateTimeIntervalCheck(
            now.plusSeconds(600), 600.0,
            buildWarningNotice()
        )
        return buildWarningNotice()
    }
}
