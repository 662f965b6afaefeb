/*
 * Declares the network contract for ticket details and tariff-area lookups, each returning a pair
 * of a nullable result and a nullable TicketingError.
 */
package shop.provider

import app.device.DateTime
import kotlinx.serialization.Serializable
import ticketing.data.TicketDetail
import ticketing.error.TicketingError

@Serializable
abstract class ShopNetworkApi {
    /**
     * Only irdPackage, efaId and validOn are required; the other filters default to null, so
     * callers pass only what they need.
     */
    abstract suspend fun requestTicketDetails(
        irdPackage: String,
        efaId: String,
        validOn: DateTime,
        personalizationVariantId: String? = null,
        personalizationSettingId: String? = null,
        childVariantId: String? = null,
        locale: String? = null,
        tripId: String? = null,
        reference: String? = null,
    ): Pair<TicketDetail?, TicketingError?>

    abstract suspend fun requestTariffArea(
        irdPackage: String,
        dateTime: DateTime,
        from: String,
        to: String,
        via: String? = null,
    ): Pair<List<TicketDetail>?, TicketingError?>
}
