/*
 * Supplies the configuration used when organization and client are both "gvh". createConfiguration
 * builds a Configuration whose stop filter is the single polygon filter from createFilter. Its
 * trailing lambda turns a trip and the finished configuration into the rule list. Ticket validity
 * falls back to the current time shifted by configuration.version seconds (zero when null) and
 * ends seven hours later. Mock location checking is left out when the base URL contains a test
 * host.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.device.DateTime
import app.device.toDateTime
import app.velvadex.AreaExitRule
import app.velvadex.DurationRemindRule
import app.velvadex.MaxTravelTimeRule
import app.velvadex.MockLocationRule
import app.velvadex.StoppedUsingPublicTransportRule
import app.mapping.RegionGeometries

/**
 * Configuration provider for the GVH organization.
 *
 * Matches organization "gvh" with client "gvh". Uses a polygon-based stop filter
 * covering the Hannover boundary plus base rectangular regions.
 *
 * @see OrganizationProvider
 * @see DefaultConfigProvider
 */
object GvhProvider : OrganizationProvider {

    /**
     * Both comparisons are exact and case-sensitive, so "GVH" does not match; url and
     * commonOptions are ignored.
     */
    override fun matches(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Boolean =
        organization == "gvh" && client == "gvh"

    override fun createConfiguration(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Configuration {
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trimEnd('/'),
            areaOfValidity = createFilter(),
        ) { currentTrip, configuration ->
            val validFrom = currentTrip.ticket.validFrom?.toDateTime() ?: DateTime().plusSeconds(configuration.version ?: 0)
            // Example: ticket validFrom 08:00 and no validUntil gives 15:00, since 60 * 60 * 7 is
            // 25200 seconds.
            val validUntil = currentTrip.ticket.validUntil?.toDateTime() ?: validFrom.plusSeconds(60 * 60 * 7)

            buildList {
                add(MaxTravelTimeRule(validFrom, validUntil))
                add(AreaExitRule(configuration.areaOfValidity))
                if (!TestHosts.matchesTestHost(configuration.baseUrl)) {
                    add(MockLocationRule())
                }
                add(StoppedUsingPublicTransportRule())
                add(DurationRemindRule())
            }
        }
    }

    /** Creates a [Configuration.StopFilter.PolygonFilter] covering the Hannover boundary and the rectangular regions. */
    fun createFilter(): Configuration.StopFilter {
        val areaOfValidity = RegionGeometries.hannoverBoundary() +
            RegionGeometries.rectangularRegions()
        return Configuration.StopFilter.PolygonFilter(areaOfValidity)
    }
}
