/*
 * Builds the fallback configuration for any organization and client: a fixed stop-ID filter, a
 * fixed tracking feature list, a message source chosen by organization and client, and a deferred
 * exit-rule builder. `buildFeatures` and `DefaultConfigProvider.createConfiguration` are reused by
 * `MultiClientConfigProvider`, so changes here also reach those clients. The `exitRules` lambda
 * runs later with the trip and the finished configuration; its time-based rules use the current
 * clock shifted by `configuration.version`, with null counted as 0.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.controller.Ticket
import app.device.DateTime
import app.device.toDateTime
import app.velvadex.AssistExitRule
import app.velvadex.CheckOutRule
import app.velvadex.MaxTravelTimeRule
import app.velvadex.MockLocationRule
import app.velvadex.RemindCheckOutRule
import app.velvadex.StopAreaExitRule
import app.velvadex.StoppedUsingPublicTransportSuggestionRule
import app.localization.VrrMessages
import app.messages2.MessageSource
import app.messages2.NotificationMessages
import app.tracking.ProviderType
import app.tracking.TrackingConfiguration

/**
 * Creates a configuration with the default settings for all unknown organizations.
 */
object DefaultConfigProvider : OrganizationProvider {
    /**
     * Accepting every input is what makes this the catch-all at the end of the composite list.
     */
    override fun matches(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean = true

    /**
     * One shared instance, created once with this object and handed to every configuration built
     * here.
     */
    val requiredFeatures =
        TrackingConfiguration(
            listOf(
                ProviderType.LocationBLE,
                ProviderType.RouteInfo,
                ProviderType.StopInfo,
                ProviderType.VehicleInfoTorvero,
                ProviderType.BatteryInfo,
            ),
        )

    override fun createConfiguration(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {
        val normalizedUrl = url.trimEnd('/')
        val areaOfValidity = createSettings()
        val localizationAdapter = createTransportAdapter(organization, client)
        val requiredFeatures = requiredFeatures

        return Configuration(
            organization = organization,
            client = client,
            baseUrl = normalizedUrl,
            i18nSource = localizationAdapter,
            areaOfValidity = areaOfValidity,
            trackingConfiguration = requiredFeatures,
            exitRules = { t, c ->
                val now = DateTime() + (c.version ?: 0)

                buildFeatures(t.ticket, c) + listOf(
                    StoppedUsingPublicTransportSuggestionRule(),
                    AssistExitRule(),
                    RemindCheckOutRule(now),
                )
            },
        )
    }

    /**
     * These two IDs, together with "de:11", make up the frequent-stop list in `createSettings`,
     * not the main stop list.
     */
    private val specialStopIds = listOf("nl:4:2136", "NL:S:9670")
    private val stopIds =
        listOf(
            "de:05",
            "NL:4:37167", "NL:4:37168", "NL:4:42930", "NL:4:73",
            "NL:S:41790010", "NL:S:41790030", "NL:S:60000030", "NL:S:60000230", "NL:S:60000590", "NL:S:60001000", "NL:S:60001020",
            "NL:S:60001280", "NL:S:60001630", "NL:S:60001670", "NL:S:60003260", "NL:S:60003280", "NL:S:60009650", "NL:S:60190010",
            "NL:S:60190060",
            "NL:S:60390040", "NL:S:60390060", "NL:S:60390150", "NL:S:69000900", "NL:S:ah", "NL:S:vl", "NL:S:zv",
            "be:63000:4275", "be:63000:4277", "be:63000:4281", "be:63000:4285", "be:63000:4287", "be:63000:4309", "be:63000:4323",
            "NL:S:66150500", "NL:S:66260100", "NL:S:66260140", "NL:S:66270270", "NL:S:66270340",
            "NL:S:66270420", "NL:S:66270650", "NL:S:66270670", "NL:S:66270750", "NL:S:66270770",
            "NL:S:66271110", "NL:S:66310150", "NL:S:66450260", "NL:S:66450350", "NL:S:66450370",
            "NL:S:66450400", "NL:S:66451100", "NL:S:66451110", "NL:S:66451130", "NL:S:66451150",
            "NL:S:66451170", "NL:S:67000140", "NL:S:67000470", "NL:S:67000490", "NL:S:67000610",
            "NL:S:67000650", "NL:S:67000680", "NL:S:68270200", "NL:S:68480100",
        )
    /**
     * Builds a new filter on each call, but both lists come from the fields above;
     * `frequentStopIds` ends up with three entries.
     */
    internal fun createSettings(): Configuration.StopFilter =
        Configuration.StopFilter.GlobalIdFilter(
            stopIds = stopIds,
            frequentStopIds = specialStopIds + listOf("de:11"),
        )

    internal fun buildFeatures(
        ticket: Ticket,
        configuration: Configuration,
    ): List<CheckOutRule> {
        // A null `version` adds 0, so `now` is then just the current `DateTime`.
        val now = DateTime() + (configuration.version ?: 0)
        // When `validFrom` yields no `DateTime`, the travel window starts at `now`.
        val start = ticket.validFrom.toDateTime() ?: now
        // Without a usable `validTo`, the window ends 7 * 60 * 60 = 25200 after `start`.
        val end = ticket.validTo.toDateTime() ?: (start + 7 * 60 * 60)

        // These rules come first in every exit-rule list built by this object and by
        // `MultiClientConfigProvider`; those callers append their own rules after them.
        return buildList<CheckOutRule> {
            add(MaxTravelTimeRule(start, end))
            add(StopAreaExitRule(configuration.areaOfValidity))
            // Mock locations are only checked outside of test hosts.
            if(!TestHosts.matchesTestHost(configuration.baseUrl)) {
                add(MockLocationRule())
            }
        }
    }

    /**
     * Returns the notification messages for the given organization and client.
     */
    private fun createTransportAdapter(organization: String, client: String): MessageSource {
        // Only "vrr" with a client other than "rheinbahn" gets `VrrMessages`; for example,
        // vrr/rheinbahn and any other organization get `NotificationMessages`.
        return when {
            organization == "vrr" && client != "rheinbahn" -> VrrMessages()
            else -> NotificationMessages()
        }
    }
}
