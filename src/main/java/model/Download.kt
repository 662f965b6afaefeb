/*
 * Serializable download entry; absent keys decode to null, and a missing size decodes to zero.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.efa.model.Download")
data class Download(
  val type: String? = null,
  val url: String? = null,
  val size: Int = 0
)
