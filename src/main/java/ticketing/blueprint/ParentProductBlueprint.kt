package ticketing.blueprint

import app.device.DateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * ProductValidFrom is the only key without a default, so decoding fails when it is absent; every
 * other missing key takes its default. Several nullable strings default to "" rather than null, so
 * an absent key yields "" while an explicit JSON null yields null. Sort falls back to -1 and
 * TotalCredit to 1. The overriding properties keep their serial names here because BlueprintBase
 * declares them.
 */
@Serializable
data class ParentProductBlueprint(
    @SerialName("AreaRestriction") val areaRestriction: String? = null,
    @SerialName("Sort") val sort: Int = -1,
    @SerialName("Tariff") val tariff: String = "",
    @SerialName("TariffDisplay") val tariffDisplay: String = "",
    @SerialName("ProductValidFrom") val validFrom: DateTime,
    @SerialName("ProductValidUntil") val validUntil: DateTime? = null,
    @SerialName("Selection") val selection: DateTime? = null,
    @SerialName("ProductChild") val childProducts: List<ChildProductBlueprint> = emptyList(),
    @SerialName("ProductCategory") val productCategoryBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsRequired") val customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional") val customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("ConfigurableOptions") val configurableOptionsBlueprint: JsonObject? = null,
    @SerialName("PreSale") val preSale: String? = "",
    @SerialName("TotalCredit") val totalCredit: Int? = 1,
    @SerialName("EfaId") override val efaId: String? = "",
    @Serializable(with = MapSerializer::class)
    @SerialName("Description") override val description: Map<String, String>? = null,
    @SerialName("Name") override val name: String? = "",
    @Serializable(with = MapSerializer::class)
    @SerialName("ShortDescription") override val shortDescription: Map<String, String>? = null,
    @SerialName("ProductHidden") val productHidden: Boolean = false,
    @SerialName("JpOnly") override val jpOnly: Boolean = false,
    @SerialName("BestSelling") val isBestSelling: Boolean = false,
    @Serializable(with = AuthorizationTransformer::class)
    @SerialName("AuthorizationRequired") val authorizationRequired: Authorization? = null,
    @SerialName("PaymentMethodBlacklist") val paymentMethodBlacklist: JsonArray? = null,
    @SerialName("ExternalPurchase") val externalPurchase: Boolean? = null,
    @SerialName("TermsAndConditions") val termsAndConditions: Map<String, TermsAndConditionsEntry>? = null,
    @SerialName("GuestOrderQualified") val guestOrderQualified: GuestOrderQualified? = null,
    @SerialName("ExternalPurchaseURL") val externalPurchaseUrl: ExternalPurchaseUrl? = null,
): BlueprintBase()
