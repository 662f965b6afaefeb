/*
 * Serializable price level made of a value and an optional short description.
 */
package ticketing

import kotlinx.serialization.Serializable

@Serializable
data class PriceLevel(val value: String, val shortDescription: String = "")
