/*
 * Serializable record of an order's trip details, read and written with capitalised JSON keys.
 */
package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Text fields default to empty strings, times to null; present times go through the ISO 8601
 * serializer.
 */
@Serializable
@SerialName("net.belteria.ticketing.data.shop.OrderResultTracking")
data class OrderResultTracking(

    @SerialName("Origin")
    val origin: String? = "",

    @SerialName("Destination")
    val destination: String? = "",

    @SerialName("Departure")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val departure: DateTime? = null,

    @SerialName("Arrival")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val arrival: DateTime? = null,

    @SerialName("TripId")
    val tripId: String? = "",

    )
