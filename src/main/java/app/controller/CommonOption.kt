/*
 * Serializable option made of a plain string key and a plain string value.
 */
package app.controller

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.CommonOption")
data class CommonOption (
    val key: String,
    val value: String
)
