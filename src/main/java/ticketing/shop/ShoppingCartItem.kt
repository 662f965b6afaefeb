/*
 * Serializable cart line holding an id, optional group, quantity and product. The companion
 * decodes one item or a list with the lenient JSON config, returning null instead of throwing.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import ticketing.Product
import ticketing.JsonConfigs.lenientJson

@Serializable
data class ShoppingCartItem(
    val id: Double,
    val groupId: String? = null,
    val quantity: Int,
    val product: Product,
    @SerialName("isUndeletable") val isArtificial: Boolean = false,
) {
    companion object {
        fun deserialize(json: String) = runCatching {
            lenientJson.decodeFromString(serializer(), json)
        }.getOrElse { null }

        fun deserializeList(json: String) = runCatching<List<ShoppingCartItem>?> {
            lenientJson.decodeFromString<List<ShoppingCartItem>?>(json)
        }.getOrElse { null }
    }
}
