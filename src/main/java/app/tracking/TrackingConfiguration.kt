/*
 * Holds which providers to build and the settings handed to the stop tracker.
 */
package app.tracking

import app.location2.StopInfoProviderConfiguration

data class TrackingConfiguration(
    val providers: List<ProviderType>,
    val stopInfoProviderConfiguration: StopInfoProviderConfiguration = StopInfoProviderConfiguration(true),
)
