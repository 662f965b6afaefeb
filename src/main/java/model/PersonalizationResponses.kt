package model

import http.ResponseError
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import personalization.PersonalizationTicket
import personalization.TicketEntitlement
import ticketing.http.ApiResponse

/** An OData list of personalization tickets (`/OData/Ticket`). */
@Serializable
data class FavouriteProductsResponse(
    @SerialName("value") val items: List<PersonalizationTicket> = emptyList(),
    @SerialName("@odata.count") val count: Int? = null,
    @SerialName("Error") override val error: ResponseError? = null,
) : ApiResponse

/** An OData list of ticket entitlements (`/OData/TicketEntitlement`). */
@Serializable
data class TicketEntitlementsResponse(
    @SerialName("value") val entitlements: List<TicketEntitlement> = emptyList(),
    @SerialName("Error") override val error: ResponseError? = null,
) : ApiResponse

/** The ids of the entitlements that an upload created. */
@Serializable
data class EntitlementUploadResponse(
    @SerialName("Ids") val ids: List<Long> = emptyList(),
    @SerialName("Error") override val error: ResponseError? = null,
) : ApiResponse
