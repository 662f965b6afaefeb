/*
 * Serializable pair of a stop and a pending check-out's time.
 */
package app.controller

import app.device.DateTime
import kotlinx.serialization.Serializable

@Serializable
data class PendingCheckOut(
    val dateTime: DateTime,
    val stop: Stop,
)
