package ticketing.blueprint

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The SerialName names this class when it is encoded polymorphically. Missing keys default to
 * empty strings or lists, but to null for the maps, price and custom options. Description and
 * ShortDescription accept either an object or a bare string.
 */
@Serializable
@SerialName("net.belteria.ticketing.blueprint.ChildProductBlueprint")
data class ChildProductBlueprint(
    @SerialName("EfaId")
    override val efaId: String? = "",
    @Serializable(with = MapSerializer::class)
    @SerialName("Description")
    override val description: Map<String, String>? = null,
    @SerialName("Name")
    override val name: String? = "",
    @Serializable(with = MapSerializer::class)
    @SerialName("ShortDescription")
    override val shortDescription: Map<String, String>? = null,
    @SerialName("ParkingPlace")
    val parkingPlace: List<String>? = emptyList(),
    @SerialName("PassengerType")
    val passengerType: List<String>? = emptyList(),
    @SerialName("PriceLevel")
    val priceLevels: List<String?>? = emptyList(),
    @SerialName("Price")
    val price: Double? = null,
    @SerialName("PriceLevelDisplay")
    val priceLevelDisplay: String? = null,
    @SerialName("Persons")
    val persons: List<Int>? = emptyList(),
    @SerialName("CustomOptionsRequired")
    val customOptionsRequiredBlueprint: JsonObject? = null,
    @SerialName("CustomOptionsOptional")
    val customOptionsOptionalBlueprint: JsonObject? = null,
    @SerialName("JpOnly")
    override val jpOnly: Boolean = false,
    @SerialName("FirstClass")
    val firstClass: List<String>? = null
) : BlueprintBase()
