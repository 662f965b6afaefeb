/*
 * Serializable coordinate detail record; every field has a default, so absent JSON keys decode to
 * null or zero.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.CoordInfoDetails")
data class CoordInfoDetails(
  var type: String? = null,
  var providerID: Int = 0,
  var operatingAreaID: String? = null,
  var station: PaymentMethod? = null
)
