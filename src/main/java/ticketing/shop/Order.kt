package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.Serializable
import ticketing.UpperCaseApi

/** One purchase line of a CreateOrder/CreateGuestOrder payload, as [app.product.OrderGenerator] builds it. */
@Serializable
@UpperCaseApi
data class Order(
    val ticketId: String? = null,
    val ticketName: String? = null,
    val productGroup: String? = null,
    val originStopId: String = "",
    val originStopName: String = "",
    val destinationStopId: String? = null,
    val destinationStopName: String? = null,
    val areaNumber: String? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class) val requestedTime: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class) val requestedTimeLatest: DateTime? = null,
    val price: Double? = null,
    val vat: Double? = null,
    val allowedQuota: Int = 0,
    val usedQuota: Int = 0,
    val additionalTravellerInfoPrint: String = "",
    val priceLevel: String = "",
    val quotaChargingTicketId: String? = null,
    val eavCode: String? = null,
    val ticketType: Int = 0,
    val leg: PurchaseUser? = null,
    val additionLegs: List<PurchaseUser>? = null,
    val userZoneId: String? = null,
    val ticketDetailSet: PurchaseTicketDetail? = null,
    val startRouteAreaName: String? = null,
    val startRouteAreaId: String? = null,
    val endRouteAreaName: String? = null,
    val endRouteAreaId: String? = null,
    val areaChoice: String = "",
    val addTravellers: Int = 0,
    val originStopTariffId: String? = null,
    val chargingTicketId: String? = null,
    val quotaTicket: PurchaseQuotaTicket? = null,
    val noValidForActualization: Boolean = false,
    val travelers: List<JourneyInfo>? = null,
    val commonOptions: List<CommonOption> = emptyList(),
)
