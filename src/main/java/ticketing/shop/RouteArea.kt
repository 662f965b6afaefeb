/*
 * Serializable area read from Id and Name keys, both nullable and empty when absent.
 */
package ticketing.shop

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RouteArea(@SerialName("Id") val areaId: String? = "", @SerialName("Name") val areaName: String? = "")
