/*
 * Builds upload batches for the current trip from the stored events, beacons, logs and check-out
 * infos, with device metadata attached. An unforced buildRequest is refused while paused, before
 * lastLocation, or within ten minutes of the last send (or of the fallback reference when nothing
 * has been sent). Passing force skips all three checks. Splitting into batches is left to
 * EventBatcher, filtered by the configured area of validity.
 */
package app.mapping

import app.config.Configuration
import app.controller.CurrentTrip
import app.device.BaseDateTime
import app.device.DateTime
import app.device.DateTimeCodec
import app.device.DeviceInfo
import app.device.Environment
import app.tracking.Bundle2
import app.tracking.EventBatcher
import app.tracking.TrackingStorage
import app.tracking.TrackingStorage.LastSentInfo
import gis.provider.source.DataVersion

internal class RouteRequester(
    val config: Configuration,
    private val dataVersion: DataVersion,
    private val currentTrip: CurrentTrip,
    private val bundleBuilder: TrackingStorage
) {

    /**
     * Blocks only unforced requests, because force bypasses this flag.
     */
    private var paused = false
    private val trip = currentTrip.ticket
    /**
     * Reference time for the ten-minute throttle when nothing has been sent yet. It is parsed once
     * at construction, so a later change to validFrom is not seen.
     */
    private val fallbackArea =
        DateTimeCodec.parse(trip.validFrom) ?:
        config.toTrip()
    /**
     * Unforced requests return null while the clock is earlier than this; it starts at
     * construction time.
     */
    var lastLocation = DateTime()

    fun buildRequest(
        context: Environment,
        force: Boolean = false,
    ): Pair<Bundle2, LastSentInfo>? {
        if (!force && paused) {
            return null
        }
        // It is read once, so the same value sets the throttle reference and is passed on as
        // lastSent.
        val lastSentInfo = bundleBuilder.getLastSentInfo()
        // With the last send at 12:00:00, a call at 12:09:59 measures 599 seconds and returns
        // null, while a call at 12:10:00 proceeds.
        if (!force) {
            val now: BaseDateTime = DateTime()
            if (now < lastLocation) {
                return null
            }
            // Unforced requests are sent at most every ten minutes
            if (now.secondsSince(lastSentInfo?.datetime ?: fallbackArea) < 10 * 60) {
                return null
            }
        }
        val events = bundleBuilder.getEvents()
        val beacons = bundleBuilder.getBeacons()
        val logs = bundleBuilder.getLogs()

        val checkOutInfos = bundleBuilder.getCheckOutInfos()

        // The option key is matched case-insensitively; with no common options this is false and
        // properties stay null.
        val easyConnect = currentTrip.checkInPayload.commonOptions?.any { it.key.lowercase() == "easyconnect" } ?: false
        val queryParameters = if (easyConnect) mapOf("easyconnect" to "true") else null
        return EventBatcher().split(
            tripId = trip.id,
            clientName = config.client,
            organizationName = config.organization,
            events = events,
            beacons = beacons,
            lastSent = lastSentInfo,
            additionalInfo = buildMetadata(context),
            sentTime = DateTime(),
            logs = logs,
            properties = queryParameters,
            checkOutInfos = checkOutInfos
        ) {
            // Filter given to the batcher: an item is kept only if it lies inside areaOfValidity
            // and is not excluded by it.
            config.areaOfValidity.contains(it) && !config.areaOfValidity.excludes(it)
        }
    }

    /**
     * Combines device and app details with the check-in stop. checkInTime reuses fallbackArea, so
     * it is validFrom or config.toTrip() when parsing fails.
     */
    private fun buildMetadata(context: Environment): Bundle2.AdditionalInfo {
        val stop = currentTrip.checkInLocation
        val deviceInfo = DeviceInfo(context)
        val platform = deviceInfo.platform
        val version = deviceInfo.release
        val name = deviceInfo.deviceName
        val model = deviceInfo.model

        val appVersion = deviceInfo.appVersion
        val appName = deviceInfo.appName

        return Bundle2.AdditionalInfo(
            deviceOS = platform,
            deviceVersion = version,
            deviceName = name,
            deviceModel = model,
            appVersion = appVersion,
            dataVersion = dataVersion.name,
            appName = appName,
            libName = "CiBo",
            libVersion = "2.4.33",
            checkInStopId = stop.globalId,
            checkInTime = fallbackArea,
            checkInWgs84 = stop.latLng
        )
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
    }

}
