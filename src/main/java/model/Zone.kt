/*
 * Serializable zone record whose two zone-list fields decode through ZoneListSerializer; absent
 * leg indices default to -1 and absent lists to null.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.Zone")
data class Zone(
  val net: String? = null,
  val fromLeg: Int = -1,
  val toLeg: Int = -1,
  val neutralZone: String? = null,
  @Serializable(with = ZoneListSerializer::class)
  val zones: List<List<String>>? = null,
  @Serializable(with = ZoneListSerializer::class)
  val zonesUnited: List<List<String>>? = null
)
