/*
 * Decodes the product data form from JSON. Each @SerialName maps a readable key onto one of the
 * short members that ProductDataForm declares, and ProductDataForm's readable getters read those
 * members back. For example, {"efaId":"E1","useQuota":0} decodes to status "E1" and priority 0, so
 * efaId gives "E1" and useQuota gives 0. Keys that are left out keep their defaults, so
 * passengerCount and useQuota start at 1.
 */
package ticketing.data

import app.device.DateTime
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ticketing.JsonConfigs

/** The product data form as the app sends it, under the readable names. */
@Serializable
data class DefaultProductDataForm(
    @SerialName("efaId") override val status: String = "",
    @SerialName("areaRestriction") override val code: String = "",
    @SerialName("priceLevel") override val currency: String = "",
    @SerialName("areaNumber") override val name: String = "",
    @SerialName("passengerCount") override val count: Int = 1,
    @SerialName("useQuota") override val priority: Int = 1,
    @SerialName("productName") override val note: String = "",
    @SerialName("validFrom") override val start: DateTime = DateTime(),
    @SerialName("validUntil") override val end: DateTime = DateTime(),
    @SerialName("relationKeys") override val sections: List<RelationKey> = emptyList(),
    @SerialName("originStop") override val startTime: TicketStop = TicketStop(),
    @SerialName("destinationStop") override val endTime: TicketStop = TicketStop(),
    @SerialName("journeys") override val tags: List<JourneyInfo> = emptyList(),
    @SerialName("deliveryTypes") override val items: List<DeliveryType> = emptyList(),
    @SerialName("zones") override val groups: List<List<String>> = emptyList(),
    @SerialName("productNumber") override val title: String = "",
    @SerialName("relationId") override val label: String = "",
    override val type: String = "",
    override val description: String = "",
    override val subtitle: String = "",
    override val price: Double = 0.0,
) : ProductDataForm() {
    companion object {
        fun fromJson(json: String): DefaultProductDataForm =
            JsonConfigs.lenientJson.decodeFromString(serializer(), json)
    }
}
