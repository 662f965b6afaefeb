/*
 * Turns a TicketOnDeparture into a TicketOnDepartureDetail, passing reference, journeysBooked and
 * cardRequired by position.
 */
package ticketing.shop

import app.ticketing.api.TicketOnDepartureDetail

fun TicketOnDeparture.toTicketInfo(): TicketOnDepartureDetail =
    TicketOnDepartureDetail(
        reference,
        journeysBooked,
        cardRequired
    )
