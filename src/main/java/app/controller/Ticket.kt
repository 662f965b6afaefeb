/*
 * Holds an issued ticket with its validity kept as ISO-8601 strings, which isActive parses on each
 * call. The companion's from() builds a ticket from a check-in answer, formatting its validity
 * times with DateTimeCodec.
 */
package app.controller

import app.checkin.CheckInResponse
import app.device.DateTime
import app.device.DateTimeCodec
import app.device.toDateTime
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The ticket of a check-in, as the backend issued it; times are ISO-8601 strings. */
@Serializable
@SerialName("net.belteria.cibo.Ticket")
data class Ticket(
    val id: String,
    val qrCode: String,
    val validFrom: String,
    val validTo: String,
    val holder: String? = null,
    val dob: String? = null,
    val gender: String? = null,
    val tariffScopeArea: String,
    val tariffScope: List<String>,
    val trafficNetworkId: String? = null,
    val pendingCheckOut: PendingCheckOut? = null,
) {
    val validUntil: String get() = validTo
    val date: String get() = validFrom

    /** Whether [now] lies between validFrom and validTo. */
    fun isActive(now: DateTime): Boolean {
        // If either bound fails to parse, the ticket counts as inactive instead of throwing.
        val from = validFrom.toDateTime() ?: return false
        val to = validTo.toDateTime() ?: return false
        // Both bounds are inclusive: a now equal to validTo still counts as active.
        return from <= now && now <= to
    }

    companion object {
        /**
         * trafficNetworkId and pendingCheckOut are not set here and keep their null defaults.
         */
        fun from(response: CheckInResponse) = Ticket(
            id = response.tripId,
            qrCode = response.qrCode,
            validFrom = DateTimeCodec.format(response.validFrom),
            validTo = DateTimeCodec.format(response.validTo),
            holder = response.holder,
            dob = response.dob,
            gender = response.gender,
            tariffScopeArea = response.tariffScopeArea,
            tariffScope = response.tariffScope,
        )
    }
}
