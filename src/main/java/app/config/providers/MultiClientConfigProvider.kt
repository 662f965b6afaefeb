/*
 * Serves four clients of the "amcon" organization. It starts from `DefaultConfigProvider`'s
 * configuration and uses `copy` to replace only the message source and the exit rules. The stop
 * filter, tracking features and trimmed base URL therefore come unchanged from the default.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption
import app.device.DateTime
import app.velvadex.BaseExitRule
import app.velvadex.MaxStopStayRule
import app.velvadex.RemindCheckOutRule
import app.velvadex.StoppedUsingPublicTransportRule
import messages.SkylarkMessages
import messages.CountyTransitMessages
import messages.HarborTransitMessages
import messages.ValleyTransitMessages
import app.messages2.NotificationMessages

/**
 * Supports multiple clients of one organization.
 * They share the default configuration but differ in their messages.
 */
object MultiClientConfigProvider : OrganizationProvider {
    /**
     * Only these four client names match; any other "amcon" client falls through to later
     * providers, usually the default.
     */
    override fun matches(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean =
        (organization == "amcon" && client == "bb2") ||
            (organization == "amcon" && client == "rlg") ||
            (organization == "amcon" && client == "vku") ||
            (organization == "amcon" && client == "rvm")

    override fun createConfiguration(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {
        // Each client gets its own message set; the chosen instance is created once per
        // configuration and captured by the copy.
        val localizationSource =
            when (client) {
                "bb2" -> SkylarkMessages()
                "rlg" -> CountyTransitMessages()
                "rvm" -> HarborTransitMessages()
                "vku" -> ValleyTransitMessages()
                else -> NotificationMessages()
            }
        // The replacement rules keep the default base rules from `buildFeatures`. After them they
        // add stop-stay, public-transport, base-exit and reminder rules instead of the default
        // suggestion and assist rules.
        return DefaultConfigProvider.createConfiguration(organization, client, url, commonOptions).copy(
            i18nSource = localizationSource,
            exitRules = { currentTrip, configuration ->
                val now = DateTime() + (configuration.version ?: 0)

                DefaultConfigProvider.buildFeatures(currentTrip.ticket, configuration) + listOf(
                    MaxStopStayRule(),
                    StoppedUsingPublicTransportRule(),
                    BaseExitRule(),
                    RemindCheckOutRule(now),
                )
            },
        )
    }
}
