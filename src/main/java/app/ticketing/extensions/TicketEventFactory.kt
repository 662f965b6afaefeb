/*
 * Builds a personalization ticket event for a user from a product, preferring its main ticket
 * detail over the product's own name and tariff.
 */
package app.ticketing.extensions

import app.device.DateTime
import personalization.PersonalizationTicket
import ticketing.Product

/**
 * A usage of zero blanks zone, price level and area and leaves validity null; zoneName, zoneKey
 * and areaNumber all copy the active child's area number.
 */
fun Product.createEvent(userId: Long, usage: Int) = PersonalizationTicket(
    userId = userId,
    ticketClass = name,
    usage = usage,
    tariff = mainTicketDetail?.net ?: tariff,
    created = DateTime(),
    name = mainTicketDetail?.name ?: name,
    zoneName = if (usage != 0) activeChildProduct?.areaNumber ?: "" else "",
    zoneKey = if (usage != 0) activeChildProduct?.areaNumber ?: "" else "",
    priceLevel = if (usage != 0) mainTicketDetail?.priceLevel ?: "" else "",
    areaNumber = if (usage != 0) activeChildProduct?.areaNumber ?: "" else "",
    validFrom = if (usage != 0) mainTicketDetail?.validFrom else null,
    validUntil = if (usage != 0) mainTicketDetail?.validTo else null,
    key = mainTicketDetail?.id ?: efaId ?: ""
)
