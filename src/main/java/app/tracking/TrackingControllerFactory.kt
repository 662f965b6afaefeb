/*
 * Builds a running-ready tracking controller from a configuration. It first makes sure a lookup
 * table exists, then creates one GIS data provider that every GIS-using provider and the
 * controller share. Providers are built in ProviderType declaration order, keeping only the types
 * the configuration lists. Stop and route providers reuse a location provider built earlier in
 * that same pass.
 */
package app.tracking

import android.content.Context
import app.altitude.AltitudeProvider
import app.battery.BatteryProvider
import app.beacon.BeaconProvider
import app.beacon.setupFileLogging
import app.device.Environment
import app.torvero.parser.VehicleProvider
import app.location.FusedLocationProvider
import app.location.LinkProvider
import app.location.LocationProvider
import app.location.SystemLocationProvider
import app.location2.StopTracker
import gis.provider.source.DataSourceFactory
import route.provider.LinkInfoProvider

object TrackingControllerFactory {
    fun createController(
        configuration: TrackingConfiguration,
        ctx: Context,
    ): ParsedConfig {
        val environment = Environment(ctx)

        // The lookup is set up only while none is stored, so later calls reuse the first one.
        if (LookUpTable.get() == null) {
            val lookup = setupFileLogging(environment)
            LookUpTable.set(lookup)
        }

        val gis = DataSourceFactory().createProvider(environment.context)

        val providers = mutableListOf<LinkProvider>()
        // The order comes from ProviderType.entries, not from the configuration list. Listing a
        // type twice still builds it once.
        ProviderType.entries
            .filter { configuration.providers.contains(it) }
            .forEach {
                providers += when (it) {
                    // Location and LocationGPS build the same kind of provider, so enabling both
                    // creates two separate SystemLocationProvider instances.
                    ProviderType.Location -> SystemLocationProvider(environment)

                    ProviderType.LocationGPS -> SystemLocationProvider(environment)

                    // BLE location combines a fresh system location provider with a beacon
                    // provider that reads the shared GIS data.
                    ProviderType.LocationBLE ->
                        FusedLocationProvider(
                            SystemLocationProvider(environment),
                            BeaconProvider(environment, gis),
                        )

                    // Only providers built for earlier entries are searched. The first one that is
                    // a LocationProvider is used, and if none is found an exception aborts the
                    // whole build.
                    ProviderType.StopInfo -> {
                        val provider =
                            providers.filterIsInstance<LocationProvider>().firstOrNull()
                                ?: throw Exception("Missing LocationProvider in Configuration.Providers")

                        StopTracker(provider, configuration.stopInfoProviderConfiguration, gisProvider = gis)
                    }

                    // Follows the same lookup rule as StopInfo, so the route provider may share
                    // its location source with the stop tracker.
                    ProviderType.RouteInfo -> {
                        val provider =
                            providers.filterIsInstance<LocationProvider>().firstOrNull()
                                ?: throw Exception("Missing LocationProvider in Configuration.Providers")
                        LinkInfoProvider(provider, gis)
                    }

                    ProviderType.VehicleInfoTorvero -> VehicleProvider(environment, gis.genericFiles)

                    ProviderType.AltitudeInfo -> AltitudeProvider(environment)

                    ProviderType.BatteryInfo -> BatteryProvider(environment)
                }
            }

        // The providers are handed over in build order, which is also the order the controller
        // starts and stops them.
        return TrackingControllerImpl(gis, providers)
    }
}
