/*
 * Picks the first provider in a fixed priority list whose `matches` accepts the lowercased
 * organization and client, and hands configuration creation to it. `matches` and
 * `createConfiguration` run the same lookup on the same normalized input, so a `true` from
 * `matches` means `createConfiguration` will find a provider for that input.
 */
package app.config.providers

import app.config.Configuration
import app.controller.CommonOption

/**
 * Creates the configuration according to the given organization and client by delegating to the
 * first matching provider. It throws an exception, if no provider supports the organization.
 */
class CompositeConfigProvider : OrganizationProvider {
    /**
     * Order is priority, and the lazy sequence stops at the first match; `DefaultConfigProvider`
     * accepts any input, so it must stay last or it would shadow every provider after it.
     */
    private val providers =
        sequenceOf(
            MultiClientConfigProvider,
            VrnProvider,
            GvhProvider,
            NlProvider,
            VorProvider,
            RvvProvider,
            DemoConfigProvider,
            DefaultConfigProvider,
        )

    private fun findProvider(
        organization: String,
        client: String,
        url: String,
        commonOptions: List<CommonOption>,
    ): OrganizationProvider? =
        providers.firstOrNull { provider ->
            provider.matches(organization, client, url, commonOptions)
        }

    override fun matches(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean {
        // Lowercasing lets providers compare against lowercase literals, so "Demo"/"DEMO" both
        // reach `DemoConfigProvider`.
        val normalizedOrganization = organization.lowercase()
        val normalizedClient = client.lowercase()
        return findProvider(normalizedOrganization, normalizedClient, url, commonOptions) != null
    }

    override fun createConfiguration(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration {
        val normalizedOrganization = organization.lowercase()
        val normalizedClient = client.lowercase()
        val provider =
            findProvider(normalizedOrganization, normalizedClient, url, commonOptions)
                ?: throw IllegalArgumentException("No matching configuration found for organization '$organization' and client '$client'.")
        // Trailing slashes are stripped before delegating, so a base URL ending in "/" or "//"
        // reaches the provider without them.
        val normalizedUrl = url.trimEnd('/')
        return provider.createConfiguration(organization.lowercase(), client.lowercase(), normalizedUrl, commonOptions)
    }
}
