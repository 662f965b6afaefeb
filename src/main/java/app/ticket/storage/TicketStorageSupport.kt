/*
 * Holds the shared storage logger and the query that defines active tickets: active or future
 * validity for every pass type.
 */
package app.ticket.storage

import app.logging.Logger
import app.logging.LoggerFactory
import app.payment3.ListOrdersV2Payload
import app.payment3.PassType
import app.payment3.ValidityType
import app.payment3.sumValues

internal val logger: Logger by lazy { LoggerFactory.getLogger("TicketStorage") }

internal val activePayload = ListOrdersV2Payload(
    null, null, null, null,
    timeFilterMask = sumValues(ValidityType.Active, ValidityType.Future),
    ticketFilterMask = sumValues(PassType.all())
)
