package route.provider

import app.geo.Coordinate
import app.tracking.Event
import geo.regions.CoordContainer
import gis.provider.source.DataProvider
import app.location.LinkProvider
import app.location.LocationProvider

class LinkInfoProvider(
    private val locationProvider: LocationProvider,
    gisProvider: DataProvider
) : LinkProvider(emptyList()), LinkProvider.Listener {

    init {

        // Registers in init, so location events reach this instance from construction on. start
        // only starts the location provider.
        locationProvider.addListener(this)
    }

    override val name: String = "Provider.LinkInfo"

    private var lastLocation = Coordinate(0.0, 0.0)
    private var lastRouteEvent = Event()
    private val gis: CoordContainer = gisProvider.linkAreas

    override fun onEvent(provider: LinkProvider, event: Event) {
        event.location?.wgs84?.let { orig ->
            if(orig == lastLocation) return
            lastLocation = orig
            val routeInfo = gis.containsLocation(orig)
            // Emits only when the region result changes. While the last result is null, every new
            // location emits again.
            if (lastRouteEvent.routeInfo == null || lastRouteEvent.routeInfo != routeInfo) {
                lastRouteEvent = Event(action = Event.Action.RouteUpdate, routeInfo = routeInfo)
                send(lastRouteEvent)
            }
        }

    }

    override fun start() {
        locationProvider.start()
    }

    override fun stop() {
        locationProvider.stop()
        // After a restart the first location is processed even if unchanged. lastRouteEvent is
        // kept, so an unchanged region is not emitted again.
        lastLocation = Coordinate(0.0, 0.0)
    }

}
