/*
 * Defines a ticket product as a serializable data class that carries catalog text, prices, option
 * lists, child products and purchase rules, and converts to and from JSON through the shared
 * lenient configuration. Most fields are read-only, but the price, ticket detail, active and
 * selected child and favourite flag are mutable per-instance state. Options are read either
 * through the collector-backed property or as the product's own three lists.
 */
package ticketing

import app.ticketing.extensions.ProductOptionCollector
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import ticketing.data.TicketDetail

/**
 * The three option lists and childProducts have no defaults, so any decoded JSON object must
 * supply them.
 */
@Serializable
@SerialName("net.belteria.ticketing.Product")
data class Product(
    val tariff: String? = "",
    val tariffDisplay: String? = "",
    val efaId: String = "",
    val description: String = "",
    val rawDescriptionMap: Map<String, String>? = null,
    val name: String = "",
    val shortDescription: String = "",
    val rawShortDescriptionMap: Map<String, String>? = null,
    val isHidden: Boolean = false,
    val fromPrice: Price? = null,
    var actualPrice: Price? = null,
    @SerialName(value = "configurableOptions")
    val configurableOptions: List<ProductOption>,
    @SerialName(value = "customRequiredOptions")
    val customRequiredOptions: List<ProductOption>,
    @SerialName(value = "customOptionalOptions")
    val customOptionalOptions: List<ProductOption>,
    val childProducts: List<ChildProduct>,
    val totalCredit: Int = 1,
    var mainTicketDetail: TicketDetail? = null,
    var activeChildProduct: ChildProduct? = null,
    val sort: Int = -1,
    val productCategory: ProductCategory? = null,
    val canBePurchasedExternally: Boolean = false,
    var isFavourite: Boolean = false,
    var selectedChild: ChildProduct? = null,
    val ticketDependencies: List<TicketDependency>? = null,
    val bonusTickets: List<TicketDependency>? = null,
    val source: Int = 0,
    val areaRestriction: String? = null,
    val jpOnly: Boolean = false,
    val isBestSelling: Boolean = false,
    val paymentMethodBlacklist: List<Int>? = null,
    val termsAndConditions: List<TermsAndConditions>? = null,
    val authorizationRequiredHints: List<AuthorizationRequiredHint>? = null,
    val guestOrderConfiguration: GuestOrderConfiguration? = null,
    val externalPurchaseUrl: ExternalPurchaseUrl? = null,
) {

	// Serialized, but not part of equals, hashCode, toString or copy
	var customProperties: JsonObject = JsonObject(emptyMap())

	companion object {
		// Decodes into a nullable type, so a JSON null literal yields null rather than a product;
		// malformed input throws instead.
		fun fromJson(str: String): Product? {
			return JsonConfigs.lenientJson.decodeFromString<Product?>(str)
		}
	}

	/** The main ticket detail, under the name the validators give it. */
	var ticketDetail: TicketDetail?
		get() = mainTicketDetail
		set(value) { mainTicketDetail = value }

	/** The options of the product with those of its selected child, as [ProductOptionCollector] gives them. */
	val options: List<ProductOption>
		get() = sequence(ProductOptionCollector(this)).toList()

	// Concatenates configurable, then required, then optional options, keeping duplicates and
	// ignoring child products; for example, lists of 2, 1 and 0 give 3 options.
	fun getAllOptions(): List<ProductOption> {
		return configurableOptions + customRequiredOptions + customOptionalOptions

	}
	// Uses the same lenient configuration as fromJson, so both directions share the same settings.
	fun toJson(): String {
		return JsonConfigs.lenientJson.encodeToString(Product.serializer(), this)
	}
}
