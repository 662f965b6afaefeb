package app.config

import app.config.providers.DefaultConfigProvider
import app.config.providers.TestHosts
import app.controller.CurrentTrip
import app.geo.Coordinate
import app.geo.Polygon
import app.messages2.MessageSource
import app.messages2.NotificationMessages
import app.tracking.Event
import app.tracking.TrackingConfiguration
import app.velvadex.CheckOutRule
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

/**
 * The check-in settings of one organization and client, built by an [providers.OrganizationProvider]:
 * where check-in is allowed, what is tracked and the rules that end a trip.
 */
data class Configuration(
    val organization: String,
    val client: String,
    val baseUrl: String,
    val i18nSource: MessageSource = NotificationMessages(),
    val areaOfValidity: StopFilter,
    val trackingConfiguration: TrackingConfiguration = DefaultConfigProvider.requiredFeatures,
    // Seconds by which "now" is shifted when the rules are evaluated.
    val version: Int? = null,
    val checkInOutTimeOut: Duration = 30.seconds,
    val timeout: Duration = 30.seconds,
    val exitRules: (CurrentTrip, Configuration) -> List<CheckOutRule>,
) {
    /** Keys the stored token and trip per organization and client. */
    val cacheKey: String get() = "$organization.$client"

    /** Mock locations are accepted on test hosts only. */
    fun isValid(): Boolean = TestHosts.matchesTestHost(baseUrl)

    fun evaluateRules(trip: CurrentTrip): List<CheckOutRule> = exitRules(trip, this)

    /** Decides which stops belong to the traffic network. */
    interface StopFilter {
        fun matchesStop(stopInfo: Event.StopInfo): Boolean
        fun matchesStopChecked(stopInfo: Event.StopInfo): Boolean = matchesStop(stopInfo)
        fun isIgnored(stopInfo: Event.StopInfo): Boolean = false
        fun isInArea(coordinate: Coordinate, radius: Int = 0): Boolean

        fun contains(stopInfo: Event.StopInfo) = matchesStop(stopInfo)
        fun excludes(stopInfo: Event.StopInfo) = isIgnored(stopInfo)

        /** Stops whose global id (or parent id) starts with one of the given ids. */
        class GlobalIdFilter(private val stopIds: List<String>, private val frequentStopIds: List<String>) : StopFilter {
            private fun id(stopInfo: Event.StopInfo) = stopInfo.parentId ?: stopInfo.stopId

            override fun matchesStop(stopInfo: Event.StopInfo): Boolean {
                val id = id(stopInfo) ?: return false
                return (stopIds + frequentStopIds).any { id.startsWith(it) }
            }

            override fun matchesStopChecked(stopInfo: Event.StopInfo): Boolean {
                val id = id(stopInfo) ?: return false
                return frequentStopIds.any { id.startsWith(it) }
            }

            override fun isIgnored(stopInfo: Event.StopInfo) = id(stopInfo) == null

            // Ids carry no geometry: the filter has no area.
            override fun isInArea(coordinate: Coordinate, radius: Int) = false
        }

        /** Stops and positions within [radius] of one of the regions. */
        class PolygonFilter(private val regions: List<Polygon>) : StopFilter {
            override fun matchesStop(stopInfo: Event.StopInfo): Boolean {
                val coordinate = stopInfo.coordinate ?: return false
                return isInArea(coordinate)
            }

            override fun isInArea(coordinate: Coordinate, radius: Int): Boolean {
                val point = coordinate.toMercator()
                return regions.any { it.distanceTo(point) <= radius }
            }
        }

        /**
         * Stops of the given nets whose zones are not black-listed (or are white-listed), and the
         * white-listed stop ids and area prefixes.
         */
        class NetFilter(
            private val nets: List<Net>,
            private val whitelist: List<String> = emptyList(),
            private val whitelistAreas: List<String> = emptyList(),
        ) : StopFilter {
            class Net(val name: String, val blackListAreas: Set<Int>, val whiteListAreas: Set<Int>)

            override fun matchesStop(stopInfo: Event.StopInfo): Boolean {
                val id = stopInfo.parentId ?: stopInfo.stopId
                if (id != null && (id in whitelist || whitelistAreas.any { id.startsWith(it) })) return true
                return stopInfo.nets.orEmpty().any { stopNet ->
                    val net = nets.firstOrNull { it.name == stopNet.name } ?: return@any false
                    stopNet.zones.any { it in net.whiteListAreas || it !in net.blackListAreas }
                }
            }

            override fun isIgnored(stopInfo: Event.StopInfo) =
                stopInfo.nets.isNullOrEmpty() && (stopInfo.parentId ?: stopInfo.stopId) == null

            override fun isInArea(coordinate: Coordinate, radius: Int) = false
        }
    }
}
