/*
 * Filters orders against a ListOrdersV2Payload and keeps their input order. An order passes if
 * CiBo is in the filter mask and its product type is "CiBo". It also passes if any one of its
 * tickets matches a pass-type filter, stays within the optional from/to bounds and meets at least
 * one time filter, judged against now.
 */
package app.ticket

import app.device.DateTime
import app.payment3.ListOrdersV2Payload
import app.payment3.PassType
import app.payment3.ValidityType
import ticketing.shop.OrderResult
import ticketing.shop.OrderResultTicket
import ticketing.shop.OrderResultTicketDetail
import ticketing.shop.TicketType

object TicketFilter {

    fun filter(
        payload: ListOrdersV2Payload,
        orders: List<OrderResult>,
        now: DateTime = DateTime()
    ): List<OrderResult> {
        val result = mutableListOf<OrderResult>()
        for (order in orders) {
            if (matchesOrder(payload, order, now)) {
                result.add(order)
            }
        }
        return result
    }

    private fun matchesOrder(payload: ListOrdersV2Payload, order: OrderResult, now: DateTime): Boolean {
        // CiBo orders pass here without any check of tickets, dates or time filters.
        val ciBo = PassType.CiBo.includes(payload.ticketFilterMask)
        if (ciBo && order.productType == "CiBo") {
            return true
        }
        return order.tickets.any { matchesFilter(payload, it, now) }
    }

    private fun matchesFilter(payload: ListOrdersV2Payload, ticket: OrderResultTicket, now: DateTime): Boolean {
        // If ticketFilters is empty, any returns false, so every ticket is rejected.
        if (!payload.ticketFilters.any { filter ->
                val type = ticket.ticketType
                when (filter) {
                    PassType.Quota -> hasUsage(ticket)
                    PassType.Abo -> type == TicketType.AboTicket || type == TicketType.AboCanceled
                    // Classic also covers the Abo ticket types, so an Abo ticket matches both Abo
                    // and Classic.
                    PassType.Classic -> type == TicketType.Ticket || type == TicketType.Canceled || type == TicketType.AboTicket || type == TicketType.AboCanceled
                    PassType.CiBo -> type == TicketType.CiBo || type == TicketType.NewTrip || type == TicketType.Refund
                }
            }) return false

        val validFrom = ticket.validFrom
        // Validity ends at the latest redeemedOn across the details and falls back to validTo when
        // details are null or none has a redemption date.
        val validUntil = ticket.details.let { findLatestDate(it) } ?: ticket.validTo

        // Both bounds are inclusive: a validFrom equal to from, or a validUntil equal to to, still
        // passes.
        if (payload.from != null && validFrom < payload.from!!) return false
        if (payload.to != null && validUntil > payload.to!!) return false

        return payload.timeFilters.any { filter ->
            when (filter) {
                // The window is strict: with a validity of 10:00 to 12:00, now 11:00 passes and
                // now 12:00 fails. Unused quota, such as allowed 3 and used 1, passes both Active
                // and Future.
                ValidityType.Active -> isPartiallyPaid(ticket) || (validFrom < now && now < validUntil)
                // Historic needs validUntil strictly before now, and it excludes tickets whose
                // quota is set but not fully used.
                ValidityType.Historic -> !(hasUsage(ticket) && !isCompleted(ticket)) && !(validUntil >= now)
                ValidityType.Future -> isPartiallyPaid(ticket) || validFrom > now
            }
        }
    }

    private fun isPartiallyPaid(ticket: OrderResultTicket): Boolean {
        val allowedQuota = ticket.allowedQuota ?: 0
        val usedQuota = ticket.usedQuota ?: 0
        return allowedQuota > usedQuota
    }

    private fun isCompleted(ticket: OrderResultTicket): Boolean {
        val allowedQuota = ticket.allowedQuota ?: 0
        val usedQuota = ticket.usedQuota ?: 0
        return allowedQuota > 0 && allowedQuota == usedQuota
    }

    private fun findLatestDate(orderDetails: List<OrderResultTicketDetail>?): DateTime? {
        return orderDetails?.mapNotNull { it.redeemedOn }?.maxByOrNull { it.epochSeconds }
    }

    private fun hasUsage(ticket: OrderResultTicket): Boolean {
        return (ticket.allowedQuota ?: 0) > 0
    }

}
