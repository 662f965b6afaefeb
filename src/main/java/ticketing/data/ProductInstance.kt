package ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serializable product instance data model.
 *
 * @property priceLevel The price level of the product instance.
 * @property areaNumber The area number of the product instance.
 * @property id The ID of the product instance.
 * @property name The name of the product instance.
 * @property price The price of the product instance.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.ProductInstance")
data class ProductInstance(
  @SerialName("pricelevel")
  val priceLevel: String?,

  @SerialName("areaNumber")
  val areaNumber: String?,

  @SerialName("id")
  val id: String?,

  @SerialName("name")
  val name: String?,

  @SerialName("price")
  val price: Double? = null,
)
