/*
 * Serializable holder of an entity id, redirect URL and keyed display names.
 */
package app.ticketing.api

import kotlinx.serialization.Serializable

@Serializable
class FederatedActivationAuthority(
    val entityId: String,
    val redirectUrl: String,
    val displayNames: Map<String, String>,
)
