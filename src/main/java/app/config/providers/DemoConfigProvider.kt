/*
 * Builds the configuration for the demo organization and client, with an area defined by region
 * polygons instead of stop IDs. It does not reuse `DefaultConfigProvider.buildFeatures`; its own
 * rule list uses `AreaExitRule` and ends with `StoppedUsingPublicTransportSuggestionRule`. Neither
 * `i18nSource` nor `trackingConfiguration` is passed, so the `Configuration` defaults apply.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.device.DateTime
import app.device.toDateTime
import app.velvadex.AreaExitRule
import app.velvadex.CheckOutRule
import app.velvadex.MaxTravelTimeRule
import app.velvadex.MockLocationRule
import app.velvadex.StoppedUsingPublicTransportSuggestionRule
import app.mapping.RegionGeometries

object DemoConfigProvider : OrganizationProvider {
    /**
     * Exact lowercase comparison, relying on the composite lowercasing both values first.
     */
    override fun matches(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean =
        organization == "demo" && client == "demo"

    override fun createConfiguration(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration =
        Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trimEnd('/'),
            areaOfValidity = createSettings(),
            exitRules = { t, c ->
                val now = DateTime() + (c.version ?: 0)
                val start = t.ticket.validFrom.toDateTime() ?: now
                val end = t.ticket.validTo.toDateTime() ?: (start + 7 * 60 * 60)
                buildList<CheckOutRule> {
                    // Same window as the default: validFrom or now, and validTo or start + 25200.
                    add(MaxTravelTimeRule(start, end))
                    add(AreaExitRule(c.areaOfValidity))
                    // Mock locations are only checked outside of test hosts.
                    if(!TestHosts.matchesTestHost(c.baseUrl)) {
                        add(MockLocationRule())
                    }
                    add(StoppedUsingPublicTransportSuggestionRule())
                }
            }
        )

    /**
     * Region geometry is loaded on every call, which means once for each created configuration.
     */
    fun createSettings(): Configuration.StopFilter {
        // Loaded regions and rectangular regions are joined into one list, and a single
        // `PolygonFilter` covers them all.
        val regionCoordinates = RegionGeometries.loadRegionFromSource() + RegionGeometries.rectangularRegions()
        return Configuration.StopFilter.PolygonFilter(regionCoordinates)
    }
}
