package app.location2

/**
 * Configuration of the stop provider: with [showAllStops] unset, stops with beacons are left to the
 * beacon provider and not found by location.
 */
data class StopInfoProviderConfiguration(val showAllStops: Boolean)

typealias LocationConfig = StopInfoProviderConfiguration
