/*
 * Writes each NavigationManager.NavigationListener callback to the injected Logger and does
 * nothing else. Stop, state-change and progress callbacks are logged at info level, and location
 * and route updates at verbose level. A state change also logs its look-up table through
 * formatLegTable, so each entry appears as one aligned row under a header.
 */
package app.navigation

import logging.Logger
import navigation.NavigationManager
import navigation.StateChange

public class LoggingNavigationListener(private val logger: Logger) : NavigationManager.NavigationListener {
    override fun onStopNavigation() {
        logger.info("onStopNavigation") { "" }
    }
    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
        logger.verbose("onLocationUpdate") { "$latitude, $longitude, $accuracy" }
    }

    override fun onRouteUpdate(vehicleId: String?, serviceList: List<String>) {
        logger.verbose("onVehicleInfoUpdate") { "$vehicleId, $serviceList" }
    }

    override fun onResult(change: StateChange) {
        logger.info("onStateChange") { "${change.state} (${change.ptIndex}, ${change.index})\n${change.lookUpTable.formatLegTable()}" }
    }

    override fun onProgress(current: Int, total: Int) {
        logger.info("onVehicleInfoResponse") { "$current, $total" }
    }
}
