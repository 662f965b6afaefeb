/*
 * Serializable vehicle record whose id and vehType both default to null.
 */
package model

import kotlinx.serialization.Serializable

@Serializable
data class Vehicle(val id: String? = null, val vehType: String? = null)
