/*
 * Decodes a payload whose JSON keys are capitalized into four string fields, each set to empty
 * when its key is missing; fromJson returns null instead of throwing on any decode failure.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs.capitalizedJson

/**
 * The JSON key TicketOderIds maps to ticketOrderIds, so input must use exactly that spelling.
 */
@Serializable
data class CreateOrderResultPayload(
    @SerialName("IsCanceled") val isCanceled: String = "",
    @SerialName("PaymentId") val paymentId: String = "",
    @SerialName("TicketFormat") val ticketFormat: String = "",
    @SerialName("TicketOderIds") val ticketOrderIds: String = "",

    ) {
    companion object {
        /** Returns null when [str] cannot be parsed. */
        fun fromJson(str: String): CreateOrderResultPayload? =
            try {
                capitalizedJson.decodeFromString(CreateOrderResultPayload.serializer(), str)
            } catch (ex: Throwable) {
                null
            }
    }
}
