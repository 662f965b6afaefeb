/*
 * Supplies the configuration used when organization and client are both "vrn", with a net-based
 * stop filter instead of polygons. createStopFilter builds one Net named "vrn" from integer
 * whitelist and blacklist area sets. createConfiguration wraps that Net in a NetFilter together
 * with two whitelisted stop IDs and one whitelisted area string. With no polygon area, the rule
 * list uses StopAreaExitRule where the other providers use AreaExitRule, and no test-host regions
 * are added.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.device.DateTime
import app.device.toDateTime
import app.velvadex.AssistExitRule
import app.velvadex.MaxTravelTimeRule
import app.velvadex.MockLocationRule
import app.velvadex.RemindCheckOutRule
import app.velvadex.StopAreaExitRule
import app.velvadex.StoppedUsingPublicTransportSuggestionRule

/**
 * Configuration provider for the VRN organization.
 *
 * Matches organization "vrn" with client "vrn". Uses a net-based stop filter
 * (with area white/black lists, whitelisted stops and the "de:11" area) and a stop-area exit rule.
 *
 * @see OrganizationProvider
 * @see DefaultConfigProvider
 */
object VrnProvider : OrganizationProvider {

    /**
     * Private, and rebuilt on each createConfiguration call; the two sets are passed to Net
     * positionally, blacklist before whitelist.
     */
    private fun createStopFilter(): Configuration.StopFilter.NetFilter.Net {
        val whiteListAreas = setOf(
            12,
        )

        // Holds area numbers as Int, while the NetFilter whitelists below use strings.
        val blackListAreas = setOf(
            2, 26, 162,
            173,
            174,
            183,
            193, 195,
            213,
            217,
            218,
            222,
            233,
            242,
            300,
            310,
            312, 313, 314,
            316, 317, 318,
            320, 321, 322, 323,
            325, 327,
            330, 331, 332, 333,
            340, 341, 343,
            345, 346,
            348, 349,
            351, 352,
            400, 401, 402, 403,
            404, 406, 407, 408,
            409, 410,
            412, 413, 414, 415, 416,
            418,
            420, 422, 423, 424,
            425, 426, 427, 428, 429,
            430,
            435,
            450, 451, 452,
            453, 454, 455, 456, 457, 458, 459,
            460, 461, 462, 463, 464, 465, 466, 467, 468,
            470, 471,
            472, 473, 474,
            476, 477,
            480,
            541, 542,
            640, 641,
            642, 643,
            644,
            645, 646,
            660, 661,
            670, 671,
        )
        return Configuration.StopFilter.NetFilter.Net(
            "vrn",
            blackListAreas,
            whiteListAreas,
        )
    }

    override fun matches(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Boolean =
        organization == "vrn" && client == "vrn"

    override fun createConfiguration(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): Configuration {
        // No trackingConfiguration is given, so Configuration's default for it applies, unlike
        // NlProvider and VorProvider.
        return Configuration(
            organization = organization,
            client = client,
            baseUrl = url.trimEnd('/'),
            areaOfValidity = Configuration.StopFilter.NetFilter(
                nets = listOf(createStopFilter()),
                whitelist = listOf("de:08212:89", "de:08212:90"),
                whitelistAreas = listOf("de:11")
            ),
        ) { currentTrip, configuration ->
            val currentTime = DateTime().plusSeconds(configuration.version ?: 0)
            // currentTime is shared with RemindCheckOutRule, so the reminder and the fallback
            // start of validity are the same instant.
            val validFrom = currentTrip.ticket.validFrom?.toDateTime() ?: currentTime
            val validUntil = currentTrip.ticket.validUntil?.toDateTime() ?: validFrom.plusSeconds(60 * 60 * 7)

            buildList {
                add(MaxTravelTimeRule(validFrom, validUntil))
                // Takes the NetFilter stored as areaOfValidity; GVH, RVV, NL and VOR pass their
                // filters to AreaExitRule instead.
                add(StopAreaExitRule(configuration.areaOfValidity))
                // Mock location checking is skipped only when the trimmed base URL contains one of
                // the TestHosts entries.
                if (!TestHosts.matchesTestHost(configuration.baseUrl)) {
                    add(MockLocationRule())
                }
                add(StoppedUsingPublicTransportSuggestionRule())
                add(AssistExitRule())
                add(RemindCheckOutRule(currentTime))
            }
        }
    }
}
