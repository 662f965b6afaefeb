package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The means of transport of a leg; a product type below 96 is a public transport vehicle. */
@Serializable
@SerialName("net.belteria.efa.model.Transportation")
data class Transportation(
    val id: String? = null,
    val name: String? = null,
    val description: String? = null,
    val product: Product? = null,
) {
    @Serializable
    data class Product(val id: Int? = null, val type: Int = -1, val subtype: Int = -1)
}
