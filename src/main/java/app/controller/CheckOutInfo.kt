/*
 * Serializable record of one check-out: its type, when and at which stop it happened, and its
 * notification.
 */
package app.controller

import app.checkin.CheckOutPayload
import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("net.belteria.cibo.CheckOutInfo")
data class CheckOutInfo(
        val type: CheckOutPayload.CheckOutType,
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val dateTime: DateTime,
        val stop: Stop,
        val notification: Notification2)
