/*
 * Serializable area record that reads the JSON keys "id" and "name". Both fields are nullable and
 * default to empty.
 */
package ticketing.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.ticketing.data.RelationArea")
data class RelationArea(
    @SerialName("id") val areaId: String? = "",
    @SerialName("name") val areaName: String? = ""
)
