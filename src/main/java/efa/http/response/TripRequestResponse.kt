/*
 * Serializable result of a trip request; every property has a default, so a payload that omits any
 * of its keys still decodes, with empty lists or nulls in their place.
 */
package efa.http.response

import efa.EfaError
import efa.EfaServerInfo
import efa.EfaSystemMessage
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import model.Journey

@Serializable
@SerialName("net.belteria.efa.http.response.TripRequestResponse")
data class TripRequestResponse(
    val journeys: List<Journey> = emptyList(),
    val error: EfaError? = null,
    val serverInfo: EfaServerInfo? = null,
    val systemMessages: List<EfaSystemMessage> = emptyList(),
    val version: String = ""
)
