/*
 * Stored file content: a timestamp, written through Iso8601DateTimeSerializer, together with the
 * list of orders.
 */
package app.ticket.storage

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.Serializable
import ticketing.shop.OrderResult

@Serializable
data class Entry(
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val timestamp: DateTime,
    val orders: List<OrderResult>,
)
