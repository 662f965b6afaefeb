/*
 * Maps an authority to the ticketing model, adding a federation redirect URL.
 */
package pg

import java.net.URLEncoder

fun FederatedActivationAuthority.toFederateRequest(
    baseUrl: String,
): app.ticketing.api.FederatedActivationAuthority {

    return app.ticketing.api.FederatedActivationAuthority(
        entityId = entityId,
        redirectUrl = "$baseUrl/Federate?entityId=${URLEncoder.encode(entityId, "UTF-8")}",
        displayNames = displayNames.associate { displayName ->
            displayName.language to displayName.name
        }
    )

}
