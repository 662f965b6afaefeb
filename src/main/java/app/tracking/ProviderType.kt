package app.tracking

/**
 * The order matters: TrackingControllerFactory builds providers in this order, and StopInfo and
 * RouteInfo take a location provider built before them.
 */
enum class ProviderType {
    Location, LocationGPS, LocationBLE, StopInfo, RouteInfo, VehicleInfoTorvero, AltitudeInfo, BatteryInfo
}
