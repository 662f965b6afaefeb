/*
 * Supplies the configuration for any request whose common options carry easyconnect=true, whatever
 * the organization or client. createConfiguration takes the tracking features from
 * DefaultConfigProvider and a custom stop filter from createFilter. That filter consults the
 * default settings first and only falls through to its own NL checks when the default says no. The
 * rule lambda computes one shifted current time and hands it to both the validity fallback and
 * RemindCheckOutRule.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.device.DateTime
import app.device.toDateTime
import app.velvadex.AreaExitRule
import app.velvadex.AssistExitRule
import app.velvadex.MaxTravelTimeRule
import app.velvadex.MockLocationRule
import app.velvadex.RemindCheckOutRule
import app.velvadex.StoppedUsingPublicTransportSuggestionRule
import app.geo.Coordinate
import app.mapping.RegionGeometries
import app.tracking.Event

/**
 * Configuration provider for NL organizations.
 *
 * Identifies NL organizations via the "easyconnect" common option. Uses the rule set:
 * - Max travel time (valid from/until with version offset)
 * - Area/geofence exit detection
 * - Mock location detection (skipped for test hosts)
 * - Stopped using public transport suggestion
 * - Assist exit detection
 * - Reminder-based check-out
 *
 * The stop filter extends the default settings with the service area polygons
 * and a whitelist of NL stop IDs.
 *
 * @see OrganizationProvider
 * @see DefaultConfigProvider
 */
object NlProvider : OrganizationProvider {

    override fun matches(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Boolean {
        // Key and value are lowercased before comparing, so "EasyConnect" with "TRUE" matches; one
        // matching option is enough, and an empty list gives false.
        return commonOptions.any { it.key.lowercase() == "easyconnect" && it.value.lowercase() == "true" }
    }

    override fun createConfiguration(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Configuration {
        // The test-host check for the filter runs on the raw url, while the mock-location check in
        // the lambda reads the trimmed baseUrl; removing trailing slashes does not change a
        // substring match.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trimEnd('/'),
            areaOfValidity = createFilter(TestHosts.matchesTestHost(url)),
            trackingConfiguration = DefaultConfigProvider.requiredFeatures,
        ) { currentTrip, configuration ->
            val currentTime = DateTime().plusSeconds(configuration.version ?: 0)
            // Falls back to the currentTime computed above, the same instant RemindCheckOutRule
            // receives.
            val validFrom = currentTrip.ticket.validFrom?.toDateTime() ?: currentTime
            val validUntil = currentTrip.ticket.validUntil?.toDateTime() ?: validFrom.plusSeconds(60 * 60 * 7)

            buildList {
                add(MaxTravelTimeRule(validFrom, validUntil))
                add(AreaExitRule(configuration.areaOfValidity))
                if (!TestHosts.matchesTestHost(configuration.baseUrl)) {
                    add(MockLocationRule())
                }
                add(StoppedUsingPublicTransportSuggestionRule())
                add(AssistExitRule())
                add(RemindCheckOutRule(currentTime))
            }
        }
    }

    fun createFilter(withRegions: Boolean): Configuration.StopFilter {
        // Each override below asks these default settings first, and a true answer from them
        // short-circuits the NL-specific checks.
        val defaultSettings = DefaultConfigProvider.createSettings()
        // The rectangular regions are added only when createConfiguration found a test host in the url.
        val regions = when {
            withRegions -> RegionGeometries.rectangularRegions()
            else -> emptyList()
        }
        val areaOfValidity = RegionGeometries.germanRegionCollection() +
            RegionGeometries.aachenMultiPolygon() +
            regions

        // Compared against the stop's parentId when present, otherwise its stopId.
        val nlStops = setOf(
            "NL:S:eghm", "NL:S:hrl", "NL:S:hrlw", "NL:S:kmr",
            "NL:S:lg", "NL:S:mes", "NL:S:mt", "NL:S:mtn",
            "NL:S:mtr", "NL:S:sgl", "NL:S:sog", "NL:S:vdl",
            "NL:S:vk"
        )
        return object : Configuration.StopFilter {
            override fun matchesStop(stopInfo: Event.StopInfo): Boolean {
                if (defaultSettings.matchesStop(stopInfo)) return true
                // A stop without a coordinate is accepted; isInArea is called without a radius, so
                // the default declared on StopFilter applies.
                val coordinate = stopInfo.coordinate ?: return true
                return isInArea(coordinate)
            }

            override fun matchesStopChecked(stopInfo: Event.StopInfo): Boolean {
                if (defaultSettings.matchesStopChecked(stopInfo)) return true
                // Returns false when both parentId and stopId are null.
                val stopId = stopInfo.parentId ?: stopInfo.stopId ?: return false
                return nlStops.contains(stopId)
            }

            override fun isIgnored(stopInfo: Event.StopInfo): Boolean {
                if (defaultSettings.isIgnored(stopInfo)) return true
                // Example: "NL:S:mt" is kept and "NL:S:xyz" is ignored. An ID not starting with
                // "NL:" is not ignored here, while a stop with no ID at all is ignored.
                val stopId = stopInfo.parentId ?: stopInfo.stopId ?: return true
                if (stopId.startsWith("NL:")) {
                    return !nlStops.contains(stopId)
                }
                return false
            }

            override fun isInArea(coordinate: Coordinate, radius: Int): Boolean {
                val point = coordinate.toMercator()
                // A geometry counts when its distance to the Mercator point is below radius plus
                // 1000, e.g. radius 500 accepts distances under 1500.
                return areaOfValidity.any { it.distanceTo(point) < radius + 1000 }
            }
        }
    }
}
