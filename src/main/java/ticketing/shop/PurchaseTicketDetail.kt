/*
 * Groups tariff area strings, route areas and optional special ticket information into one
 * serializable record.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to empty lists or null through the property defaults.
 */
@Serializable
@SerialName("net.example.ticketing.data.shop.PurchaseTicketDetail")
data class PurchaseTicketDetail(
    @SerialName("TariffArea")
    var tariffAreas: List<String> = emptyList(),
    @SerialName("RouteArea")
    var routeAreas: List<RouteArea> = emptyList(),
    @SerialName("SpecialTicketInformation")
    val specialTicketInformation: SpecialTicketInformation? = null
) {
    companion object
}
