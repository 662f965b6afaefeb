package efa.http.response

import efa.EFAError
import efa.EFAServerInfo
import efa.EfaSystemMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import model.Journey

/**
 * Every field has a default, so a payload lacking any key still decodes.
 */
@Serializable
@SerialName("net.belteria.efa.http.response.TripRequestResponse")
data class TripRequestResponse(
    val journeys: List<Journey> = emptyList(),
    val error: EFAError? = null,
    val serverInfo: EFAServerInfo? = null,
    val systemMessages: List<EfaSystemMessage> = emptyList(),
    val version: String = ""
)
