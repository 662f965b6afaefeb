/*
 * Holds one serializable product record: an identifier, texts, price levels, price, ticket detail,
 * passenger count, quota state, option lists and two flags. Every field has a default, so decoding
 * accepts missing keys. The two raw description maps are marked transient, so they are never
 * written and come back as null after decoding. The name, price, remaining quota and quota
 * purchase info are mutable after construction.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import ticketing.data.TicketDetail

/**
 * Represents a product with its price, quota and option settings.
 */
@Serializable
@SerialName("net.belteria.ticketing.ChildProduct")
data class ChildProduct(val efaId     : String = "", val description: String = "",
						@Transient val rawDescriptionMap : Map<String, String>? = null, var name: String = "",
                        val shortDescription : String = "", @Transient val rawShortDescriptionMap : Map<String, String>? = null,
						val parkingPlace: String? = "",
						val passengerType : String? = "",
                        val priceLevels : List<String> = emptyList(),
                        val priceLevelDisplay : String = "", var price : Price = Price(0.0),
                        val ticketDetail : TicketDetail? = null,
                        val areaNumber : String? = "", val numberOfPassenger : Int = 1,
                        val useQuota : Int = 1, var remainingQuota : Int = -1, var quotaPurchaseInfo: QuotaPurchaseInfo? = null,
                        val customRequiredOptions: List<ProductOption>? = null,
                        val customOptionalOptions: List<ProductOption>? = null,
                        val jpOnly: Boolean = false, val firstClass: Boolean = false) {

	/**
	 * Declared empty; extension functions can still be attached to it as ChildProduct.Companion
	 * members.
	 */
	companion object
}
