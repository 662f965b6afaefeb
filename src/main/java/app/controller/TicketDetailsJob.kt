/*
 * Fetches the details of one ticket by id and hands the callback a details-or-error pair.
 */
package app.controller

import app.checkin.TicketDetailsRequest
import app.checkin.TicketDetailsResponse
import app.mapping.ErrorException

/** Background task that fetches ticket details */
private suspend fun ticketDetailsJob(
        id: Long,
        client: ControllerImpl,
        jwt: String,
        callback: TicketDetailsCallback
) {
    with(client.apiClient.fetchTicketDetails(TicketDetailsRequest(id), jwt)) {
        // On success the error passed is null. On failure the details are null and the error comes
        // from the ErrorException.
        callback((getOrNull() as TicketDetailsResponse?)?.ticketDetails,
                 if (isSuccess) null else (exceptionOrNull() as ErrorException).error)
    }
}
