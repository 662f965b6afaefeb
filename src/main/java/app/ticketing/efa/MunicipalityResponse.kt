/*
 * Describes one decoded municipality by index and name, with an optional private omc value.
 */
package app.ticketing.efa

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("app.ticketing.http.model.efa.MunicipalityResponse")
internal class MunicipalityResponse(
    val municipalityIndex: Int,
    val name: String,
    private val omc: String? = null,
)
