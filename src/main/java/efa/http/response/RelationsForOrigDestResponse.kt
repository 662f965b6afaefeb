/*
 * Describes a serialized reply that pairs an origin and a destination with the tickets valid
 * between them, each ticket carrying its price level and zones. It overrides the shared fields of
 * EfaPartialResponse and gives them defaults, so a reply without them still decodes.
 */
package efa.http.response

import efa.EFAError
import efa.EFAServerInfo
import kotlinx.serialization.Serializable
import efa.EfaSystemMessage

@Serializable
internal data class RelationsForOrigDestResponse(
    val origin: OrigDest,
    val destination: OrigDest,
    val tickets: List<Ticket>,
    override val error: EFAError? = null,
    override val serverInfo: EFAServerInfo? = null,
    override val systemMessages: List<EfaSystemMessage> = emptyList(),
    override val version: String = ""
) : EfaPartialResponse() {

    /**
     * Each zone list defaults to empty, so a ticket that lacks any of them still decodes.
     */
    @Serializable
    data class Ticket(
        val priceLevel: String, val ticket: model.Ticket,
        val zones: List<Zone> = emptyList(),
        val startZones: List<Zone> = emptyList(),
        val viaZones: List<Zone> = emptyList(),
        val endZones: List<Zone> = emptyList()
    )

    @Serializable
    data class Zone(val id: String, val name: String)


    @Serializable
    data class OrigDest(val id: String, val zoneInformation: List<ZoneInformation>)

    /**
     * Zones here are plain strings, unlike the Zone objects attached to tickets.
     */
    @Serializable
    data class ZoneInformation(val authority: String, val zones: List<String>)
}
