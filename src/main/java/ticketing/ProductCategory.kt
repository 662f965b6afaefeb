/*
 * Serializable record of category display data; every field is private, nullable and defaulted, so
 * absent keys decode to those defaults.
 */
package ticketing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.ProductCategory")
data class ProductCategory(
    private val sort: Int? = -1,
    private val tariff: String? = "",
    private val tariffDisplay: String? = "",
    private val description: String? = "",
    private val name: String? = "",
    private val infoLink: Map<String, String>? = null
)
