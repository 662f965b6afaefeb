package app.homezone

import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

/** A homezone of the shop, identified as the AddHomezone/DisableHomezone payloads name it. */
@UpperCaseApi
@Serializable
data class HomeZone(
    val homezoneIdentifier: String,
    val name: String = "",
    val active: Boolean = false,
)
