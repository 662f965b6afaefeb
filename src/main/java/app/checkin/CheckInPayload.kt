package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.geo.Coordinate
import app.geo.CoordinateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Serial names, not Kotlin names, set the wire keys, so properties can be renamed but the strings
 * must stay. Coord elements use CoordinateSerializer, and the last three fields default to null so
 * they may be absent on decode.
 */
@Serializable
@SerialName("net.belteria.cibo.http.models.CheckIn.Payload")
data class CheckInPayload (
        @SerialName("NumAdults") val numAdults: Int,
        @SerialName("NumChildren") val numChildren: Int,
        @SerialName("NumBikes") val numBikes: Int,
        @SerialName("NumAnimals") val numAnimals: Int,
        @SerialName("Stop") val stop: String,
        @SerialName("StopId") val stopId: String,
        @SerialName("Coord") val coord: List<@Serializable(with = CoordinateSerializer::class) Coordinate>,
        @SerialName("FirstClass") val firstClass: Boolean,
        @SerialName("DiscountCard") val discountCard: String? = null,

        @SerialName("PassengerData") val passengerData: List<Passenger>? = null,
        @SerialName("CommonOptions") val commonOptions: List<CommonOption>? = null) {

    /**
     * ExistingTickets has no default, so decoding expects its key even when the value is null.
     */
    @Serializable
    @SerialName("net.belteria.cibo.http.models.CheckIn.Payload.Passenger")
    data class Passenger (
            @SerialName("AttributeKey") val attributeKey: String,
            @SerialName("Num") val num: Int,
            @SerialName("Usage") val usage: Int,
            @SerialName("ExistingTickets") val existingTickets: List<ExistingTicket>?)

    /**
     * ValidFrom and ValidTo are ISO 8601 text on the wire.
     */
    @Serializable
    @SerialName("net.belteria.cibo.http.models.CheckIn.Payload.ExistingTicket")
    data class ExistingTicket(
            @SerialName("TicketName") val ticketName: String?,
            @SerialName("TicketId") val ticketId: String?,
            @SerialName("AreaNumber") val areaNumber: String?,
            @SerialName("ValidFrom") @Serializable(with = Iso8601DateTimeSerializer::class) val validFrom: DateTime?,
            @SerialName("ValidTo") @Serializable(with = Iso8601DateTimeSerializer::class) val validTo: DateTime?,
            @SerialName("CommonOptions") val commonOptions: List<CommonOption>?)
}
