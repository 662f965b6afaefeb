package app.checkin

import app.payment3.CiBoTicketDetails
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Asks TicketDetails and CiBoTicketDetails for one ticket. */
@Serializable
data class TicketDetailsRequest(@SerialName("ID") val id: Long)

/** The answer of TicketDetails. */
@Serializable
data class TicketDetailsResponse(@SerialName("Ticket") val ticket: CustomerStatus)

/** The answer of CiBoTicketDetails. */
@Serializable
data class CiBoTicketDetailsResponse(@SerialName("Ticket") val ticketDetails: CiBoTicketDetails)

/** Asks AttributeList for the attributes of one type. */
@Serializable
data class AttributeListRequest(@SerialName("Type") val type: Int)

object AttributeList {
    @Serializable
    data class Attribute(
        @SerialName("ID") val id: Int,
        @SerialName("Key") val key: String,
        @SerialName("Description") val description: String,
        @SerialName("Usage") val usage: Int,
    )

    @Serializable
    data class Response(@SerialName("Attributes") val attributes: List<Attribute>)
}

object TrackingBundle {
    /** The upload's answer carries nothing. */
    @Serializable
    class Response
}
