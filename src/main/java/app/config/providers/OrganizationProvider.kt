package app.config.providers

import app.config.Configuration
import app.controller.CommonOption

/** Builds the configuration of the organizations and clients it matches. */
interface OrganizationProvider {
    fun matches(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Boolean
    fun createConfiguration(organization: String, client: String, url: String, commonOptions: List<CommonOption>): Configuration
}
