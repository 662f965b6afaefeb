/*
 * Describes a decoded location whose optional parent has the same type, so locations can form a
 * chain upward.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ticketing.http.model.efa.MunicipalityLocation")
internal class MunicipalityLocation(
    val id: String,
    val name: String,
    private val type: String? = null,
    val properties: Map<String, String>? = null,
    val parent: MunicipalityLocation? = null,
)
