/*
 * Supplies the configuration for organization "vor" with any client. createConfiguration asks
 * TestHosts once, on the raw url, whether createFilter should add the rectangular regions. It also
 * sets an explicit tracking configuration of four provider types. The rule lambda shares one
 * version-shifted current time between the validity fallback and RemindCheckOutRule.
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
import app.mapping.RegionGeometries
import app.tracking.ProviderType
import app.tracking.TrackingConfiguration

/**
 * Configuration provider for the VOR organization.
 *
 * Matches organization "vor" with any client. Uses a polygon-based stop filter
 * covering the Austria boundary and optional service area rectangles.
 * Requires LocationBLE, RouteInfo, StopInfo, and BatteryInfo.
 * Includes AssistExitRule and RemindCheckOutRule.
 *
 * @see OrganizationProvider
 * @see DefaultConfigProvider
 */
object VorProvider : OrganizationProvider {

    /**
     * Exact, case-sensitive comparison on organization only; client, url and options are not
     * consulted.
     */
    override fun matches(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Boolean =
        organization == "vor"

    override fun createConfiguration(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Configuration {
        // The filter's test-host check uses the untrimmed url and the mock-location check the
        // trimmed baseUrl; both are substring matches, so trailing slashes make no difference.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trimEnd('/'),
            areaOfValidity = createFilter(TestHosts.matchesTestHost(url)),
            trackingConfiguration = TrackingConfiguration(
                providers = listOf(
                    ProviderType.LocationBLE,
                    ProviderType.RouteInfo,
                    ProviderType.StopInfo,
                    ProviderType.BatteryInfo,
                )
            ),
        ) { currentTrip, configuration ->
            val currentTime = DateTime().plusSeconds(configuration.version ?: 0)
            // Example: version 60 and no ticket dates give validFrom as now plus 60 seconds and
            // validUntil seven hours after that.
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
        // toMutableList returns a new list, so the addAll below cannot alter what austriaBoundary
        // returned.
        val tmpAreaOfValidity = RegionGeometries.austriaBoundary().toMutableList()
        // The rectangles are included only when createConfiguration found a test host in the url.
        if (withRegions) {
            tmpAreaOfValidity.addAll(RegionGeometries.rectangularRegions())
        }
        // When withRegions is false the filter covers only the Austria boundary.
        return Configuration.StopFilter.PolygonFilter(tmpAreaOfValidity)
    }
}
