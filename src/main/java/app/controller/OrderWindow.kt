/*
 * Copies a checkin OrderWindow response, field by field, into a serializable OrderWindow in this
 * package, with no validation or conversion of any value.
 */
package app.controller

import kotlinx.serialization.Serializable

@Serializable
data class OrderWindow(
    val id: Long,
    val start: String,
    val days: Int,
    val active: Boolean
) {

    companion object {

        fun fromResponse(response: app.checkin.OrderWindow): OrderWindow {

            return OrderWindow(
                response.id,
                response.start,
                response.days,
                response.active
            )
        }
    }
}
