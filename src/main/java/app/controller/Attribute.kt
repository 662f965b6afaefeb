/*
 * Serializable attribute record with id, key, description and usage, stored under a fixed serial
 * name.
 */
package app.controller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.Attribute")
data class Attribute(
    val id: Int,
    val key: String,
    val description: String,
    val usage: Int,
)
