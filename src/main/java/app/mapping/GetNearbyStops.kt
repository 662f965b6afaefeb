/*
 * Finds the stops a user could check in at by running a device location lookup and a beacon scan
 * concurrently in one coroutine scope. getNearbyStops waits for both and returns the beacon
 * matches if there are any, otherwise the location matches. Problems surface as ApiException with
 * an ErrorCode: permission, accuracy or mock-location errors come from the location path, and
 * NoStopsNearby is thrown when both lists are empty.
 */
package app.mapping

import app.beacon.BeaconScanner
import app.config.Configuration
import app.controller.Error
import app.controller.ErrorCode
import app.controller.Stop
import app.device.Environment
import app.device.LocationTracker
import app.device.SystemLocation
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import app.logging.LoggerFactory
import net.belteria.common.util.LocationPermissions
import app.tracking.ParsedConfig
import app.tracking.ProviderType

private val LOGGER = LoggerFactory.getLogger("GetNearbyStops")

/**
 * Fetch nearby stops the user could be checked in
 */
suspend fun getNearbyStops(
    config: ParsedConfig,
    conf: Configuration,
    environment: Environment
): List<Stop> = coroutineScope {

    val locationStops = async { getNearbyStopsLocation(config, conf, environment) }
    val beaconStops = async {
        // The scan is skipped, giving an empty list, unless LocationBLE is a configured provider.
        if (!conf.trackingConfiguration.providers.contains(ProviderType.LocationBLE))
            return@async emptyList()

        getNearbyBeacons(config, conf, environment)
    }

    // An ApiException from the location path cancels the sibling beacon scan and propagates, even
    // when beacons would have matched.
    val locStops = locationStops.await()
    val beaStops = beaconStops.await()

    // Example: one beacon stop and four location stops returns only the beacon stop.
    val retlist =
        if (beaStops.isNotEmpty()) beaStops
        else if (locStops.isNotEmpty()) locStops // Prefer Beacon-stops over location-stops
        else throw ApiException(
            Error(
                ErrorCode.NoStopsNearby
            )
        )

    LOGGER.debug { retlist }
    retlist
}


/**
 * Get stops near the current location
 */
private suspend fun getNearbyStopsLocation(
    config: ParsedConfig,
    conf: Configuration,
    environment: Environment
): List<Stop> {
    // The checks run in this order, so disabled services are reported before any permission
    // request.
    if (!LocationPermissions.isLocationServiceEnabled(environment)) {
        LOGGER.error(LocationServicesDisabledMessage)
        throw ApiException(Error(ErrorCode.LocationServicesDisabled))
    }

    if(!LocationPermissions.requestPermission(environment, LocationPermissions.PermissionLevel.WHEN_IN_USE)) {
        LOGGER.error(MissingPermissionMessage)
        throw ApiException(Error(ErrorCode.MissingLocationPermission))
    }

    if(LocationPermissions.isApproximateOnly(environment)) {
        LOGGER.error(ReducedAccuracyMessage)
        throw ApiException(Error(ErrorCode.ReducedAccuracyLocations))

    }
    // A location that takes longer than 10 seconds gives an empty list, not an error.
    val location = withTimeoutOrNull(10.seconds) {
        val locationTracker = LocationTracker(emptyList(), environment)
        val location = locationTracker.requestLocation()
        return@withTimeoutOrNull location
    } ?: return emptyList()

    if(location.isMockLocation && !conf.isValid())
        throw ApiException(Error(ErrorCode.DetectedMockLocation))

    val stops = config.gisProvider.stopAreas.findNearbyByLocation(location.wgs84, 500.0)
    // distances runs parallel to stops. The first value of each row becomes the Stop's distance.
    return stops.stops.mapIndexed { index, stop ->
        val coord = stop.coord.toCoordinate()
        Stop(stop.name, stop.id, stops.distances[index][0], coord.lat, coord.lon)
    }
}

/**
 * Get the stops matching the beacons found nearby
 */
private suspend fun getNearbyBeacons(
    config: ParsedConfig,
    conf: Configuration,
    environment: Environment
): List<Stop> {
    val data = config.gisProvider
    val scanner = BeaconScanner(environment, data)
    val datas = scanner.scan(5)

    if(datas.isEmpty()) return emptyList()

    val stops = datas.mapNotNull {
        var list = data.stopAreas.findNearbyByName(it.globalId, it.coord)

        // When nothing is found near the beacon's coordinate, the lookup falls back to
        // findWithinByName.
        if(list.isEmpty()) list = data.stopAreas.findWithinByName(it.globalId, it.coord)

        // No match, a null conversion, and an excluded stop all log the same warning and are
        // dropped.
        list.stops.firstOrNull()?.fromResponse()?.let { stop ->
            if(!conf.areaOfValidity.excludes(stop))
                stop.toStop()
            else null
        } ?: kotlin.run {
            LOGGER.warn("GetNearbyStops") { "Could not find stop with beacon-id: ${it.globalId}" }
            null
        }
    }

    // Example: beacons resolving to stops A, A, B give [A, B].
    return stops.distinctBy { it.globalId }
}
