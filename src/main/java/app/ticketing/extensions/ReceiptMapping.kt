/*
 * Turns shop order results and personalization tickets into the MyTicket entries shown to the
 * user. mapAllOrders runs every order through mapOrderEntries, which skips storno and voucher
 * tickets. For each remaining ticket it builds one of three things: a CreditMyTicket followed by
 * its detail receipts, a single PurchasedMyTicket, or a MultiDetailMyTicket that wraps one receipt
 * per detail. buildReceiptItem does the per-detail field mapping, taking a detail value before the
 * ticket value and replacing nulls with empty strings, 0 or -1. mapAmount and mapZoneTransfer are
 * separate conversions that no other function here calls.
 */
package app.ticketing.extensions

import app.device.DateTime
import app.device.DateTimeCodec
import personalization.PersonalizationTicket
import ticketing.data.RelationArea
import ticketing.data.TicketDetail
import ticketing.shop.AboSubType
import ticketing.shop.CreditMyTicket
import ticketing.shop.ExternalMyTicket
import ticketing.shop.MultiDetailMyTicket
import ticketing.shop.MyTicket
import ticketing.shop.OrderResult
import ticketing.shop.OrderResultTicket
import ticketing.shop.OrderResultTicketDetail
import ticketing.shop.PurchasedMyTicket
import ticketing.shop.TicketType
import ticketing.shop.toTicketInfo
import ticketing.Gender
import ticketing.Passenger
import ticketing.Price

// Mappt ein Ticket einer Bestellung (optional mit einem seiner Details) auf einen PurchasedMyTicket
fun buildReceiptItem(
    order: OrderResult,
    ticket: OrderResultTicket,
    detail: OrderResultTicketDetail?
): PurchasedMyTicket {
    // Stays an empty list when there is no detail or the detail has no route areas.
    val routeAreas = detail?.routeAreas?.map { RelationArea(it.areaId, it.areaName) } ?: emptyList()
    
    // A detail date wins over the ticket date; these are var because the CiBo branch below may
    // overwrite them.
    var validFrom = detail?.validFrom ?: ticket.validFrom
    var validTo = detail?.validTo ?: ticket.validTo
    // Zero when the ticket has both activation bounds or the detail has already used quota (e.g.
    // usedQuota 2 gives 0.00). Otherwise it is the detail price, which is null without a detail
    // and becomes 0.00 at price below.
    var amount = when {
        ticket.activationFrom != null && ticket.activationUntil != null -> 0.00
        (detail?.usedQuota ?: 0) > 0 -> 0.00
        else -> detail?.price
    }
    val tracking = order.tracking
    
    // CiBo-Bestellungen: Gueltigkeit aus den Tracking-Daten, Betrag aus Preis abzueglich Erstattung
    if (order.productType == "CiBo" && tracking != null) {
        // Only non-null tracking times replace the dates chosen above, so a missing arrival keeps
        // the detail or ticket validTo.
        tracking.departure?.let { validFrom = it }
        tracking.arrival?.let { validTo = it }
        // This overrides the zero from the activation and quota rules, and a missing price or
        // refund counts as 0. For example, price 10.00 with refund 2.50 gives 7.50, and refund
        // with no price gives a negative amount.
        amount = (order.price ?: 0.00) - (order.refund ?: 0.00)
    }

    // Autorisierungsnummer des Details, sonst die des Tickets
    var authorizationNumber = detail?.authorizationNumber?.takeUnless { it.isEmpty() } ?: ""
    // Falls back to the ticket number only when it is non-empty, so with both missing the result
    // is an empty string.
    if (authorizationNumber.isEmpty()) {
        val orderTicketAuthNo = ticket.authorizationNumber
        if (!orderTicketAuthNo.isNullOrEmpty()) authorizationNumber = orderTicketAuthNo
    }
    
    // A missing ciBoId becomes -1L and a missing usedQuota becomes -1, which keeps them apart from
    // real values. type, aboSubType, orderStatus and paymentMethod are stored as enum ordinals, so
    // reordering those enums changes the stored numbers. ticketItemId comes from the detail's
    // ticketId and id from the order ticket's id.
    return PurchasedMyTicket(
        origin = detail?.origin ?: "",
        originName = detail?.originName ?: "",
        destination = detail?.destination,
        destinationName = detail?.destinationName,
        areaNumber = detail?.areaNumber ?: "",
        areaName = detail?.areaName ?: "",
        zoneName = detail?.zoneName ?: "",
        zoneId = detail?.zoneId ?: "",
        targetZoneName = detail?.targetZoneName ?: "",
        targetZoneId = detail?.targetZoneId ?: "",
        holder = detail?.holder ?: "",
        dateOfBirth = detail?.dateOfBirth ?: "",
        gender = detail?.gender ?: "",
        holders = detail?.holders?.map { Passenger(Gender.fromValue(it.gender), it.firstName, it.lastName, it.dob) } ?: emptyList(),
        vatRate = order.vatRate ?: 0.00,
        tariffAreas = detail?.tariffAreas ?: emptyList(),
        routeAreas = routeAreas,
        eavCode = ticket.eavCode ?: "",
        ciBoId = order.ciBoId ?: -1L,
        tracking = tracking,
        usedQuota = detail?.usedQuota ?: -1,
        orderNumber = order.orderNumber,
        redeemedOn = detail?.redeemedOn,
        validityModel = ticket.validityModel,
        ticketOnDeparture = detail?.ticketOnDeparture?.toTicketInfo(),
        barcodeNameType = detail?.barcodeNameType ?: 0,
        firstClassUpgrade = ticket.firstClass,
        ticketName = detail?.ticketName ?: ticket.ticketName ?: "",
        ticketId = ticket.ticketId ?: "",
        ticketItemId = detail?.ticketId?.toString() ?: "",
        id = ticket.id.toString(),
        orderId = order.id.toString(),
        bookingDate = order.bookingDate,
        validFrom = validFrom,
        validTo = validTo,
        priceLevel = detail?.priceLevel ?: ticket.priceLevel ?: "",
        ticketClass = ticket.ticketClass ?: "",
        currency = order.currency,
        price = amount ?: 0.00,
        qrCode = detail?.qrCode ?: "",
        productTypeString = order.productType ?: "",
        tariff = ticket.tariff ?: "",
        productNumber = detail?.productNumber ?: ticket.productNumber ?: "",
        canceled = ticket.canceled ?: false,
        refunded = ticket.refunded ?: false,
        type = ticket.ticketType?.ordinal?.toString() ?: "",
        aboSubType = (ticket.aboSubType ?: AboSubType.Unknown).ordinal,
        authorizationNumber = authorizationNumber,
        orderStatus = order.orderStatus.ordinal,
        paymentMethod = order.paymentMethod.ordinal,
        activationFrom = ticket.activationFrom,
        activationUntil = ticket.activationUntil,
        validityShort = detail?.validityShort,
        validityLong = detail?.validityLong,
        journey = ticket.journey,
        deviceId = ticket.deviceId,
    )
}

// Preis eines Ticketdetails; ohne Detail ein Preis von 0
fun mapAmount(ticketDetail: TicketDetail?): Price {
    // Without a detail the price is 0.0 in whatever currency Price defaults to. A currency is
    // passed only when the detail has one.
    return if (ticketDetail == null) {
        Price(0.0)
    } else {
        val currency = ticketDetail.currency
        if (currency != null)
            Price(ticketDetail.priceBrutto, currency) else
            Price(ticketDetail.priceBrutto)
    }
}

// Mappt ein Personalisierungsticket auf ein ExternalMyTicket
fun PersonalizationTicket.mapZoneTransfer(): ExternalMyTicket {
    
    // Zonen aus den Ticket-Eigenschaften: originZone, nach Schluessel sortierte viaZones, targetZone
    val routeAreas = ArrayList<RelationArea>()
    // Each zone value has the form id;name. For example, "100;Center" gives RelationArea("100",
    // "Center"), and "100" with no separator gives a null name. Zones are added in order: origin,
    // then vias, then target.
    val originZone = this.ticketProperties.firstOrNull { it.key == "originZone" }?.value?.split(";")
    if (originZone != null) routeAreas.add(RelationArea(originZone.first(), originZone.getOrNull(1)))
    
    // Matches any key containing viaZone. The sort is a plain string comparison, so viaZone10
    // sorts before viaZone2.
    val viaZones = this.ticketProperties.filter { it.key?.contains("viaZone") == true }
    val sortedViaZones = viaZones.sortedWith { f, s -> compareValues(f.key, s.key) }
    if (sortedViaZones.isNotEmpty()) {
        for (via in sortedViaZones) {
            // A via property with a null value is skipped instead of adding an empty area.
            val viaZoneSplit = via.value?.split(";") ?: continue
            routeAreas.add(RelationArea(viaZoneSplit.first(), viaZoneSplit.getOrNull(1)))
        }
    }
    
    val targetZone = this.ticketProperties.firstOrNull { it.key == "targetZone" }?.value?.split(";")
    if (targetZone != null) routeAreas.add(RelationArea(targetZone.first(), targetZone.getOrNull(1)))
    
    // An empty route list becomes null. A missing validFrom or validUntil falls back to a default
    // DateTime(), as does boughtOn every time. created is formatted with DateTimeCodec, or is
    // empty when absent.
    return ExternalMyTicket(
        userId = this.userId.toString(),
        ticketId = this.id?.toString() ?: "",
        created = this.created?.let(DateTimeCodec::format) ?: "",
        tariff = this.tariff ?: "",
        priceLevel = this.priceLevel ?: "",
        key = this.key ?: "",
        ticketClass = this.ticketClass ?: "",
        areaNumber = this.areaNumber ?: "",
        routeAreas = if (routeAreas.isEmpty()) null else routeAreas,
        validFrom = this.validFrom ?: DateTime(),
        validUntil = this.validUntil ?: DateTime(),
        name = this.name ?: "",
        boughtOn = DateTime()
    )
}

// Mappt eine Bestellung auf MyTickets; Kontingent-Tickets ergeben den Kontingent-Eintrag plus die einzelnen Details
fun OrderResult.mapOrderEntries(): List<MyTicket> {
    val bookingDate = this.bookingDate
    val orderId = this.id
    val productTypeString = this.productType
    
    val entries = ArrayList<MyTicket>()
    // Stornos und Gutscheine nicht uebernehmen
    for (tempTicket in this.tickets) {
        // Tickets with the storno id and vouchers produce no entry at all.
        if (tempTicket.ticketId == "storno" || tempTicket.ticketType == TicketType.Voucher)
            continue
        
        // allowedQuota must be set on every remaining ticket; a null here throws
        // NullPointerException and stops mapping of the whole order list.
        val allowedQuota = tempTicket.allowedQuota!!
        // Any allowedQuota of 0 or more marks a quota ticket; -1 or lower takes the ordinary path.
        if (allowedQuota > -1) {
            val purchases = ArrayList<PurchasedMyTicket>()
            // Null details give a credit with an empty receipt list.
            tempTicket.details?.forEach { detail -> purchases.add(
                buildReceiptItem(this, tempTicket, detail)
            ) }
            
            val credit = CreditMyTicket(
                allowedQuota = allowedQuota,
                usedQuota = tempTicket.usedQuota ?: - 1,
                purchasedMyTickets = purchases,
                ticketName = tempTicket.ticketName ?: "",
                ticketId = tempTicket.ticketId ?: "",
                orderTicketId = tempTicket.id.toString(),
                orderId = orderId.toString(),
                bookingDate = bookingDate,
                validFrom = tempTicket.validFrom,
                validTo = tempTicket.validTo,
                priceLevel = tempTicket.priceLevel ?: "",
                ticketClass = tempTicket.ticketClass ?: "",
                currency = this.currency,
                price = tempTicket.price ?: 0.00,
                productType = productTypeString ?: "",
                tariff = tempTicket.tariff ?: "",
                productNumber = tempTicket.productNumber ?: "",
                canceled = tempTicket.canceled ?: false,
                refunded = tempTicket.refunded ?: false,
                ticketType = tempTicket.ticketType?.ordinal?.toString() ?: "",
                authorizationNumber = tempTicket.authorizationNumber ?: "",
                orderStatus = this.orderStatus.ordinal,
                paymentMethod = this.paymentMethod.ordinal,
                activationFrom = tempTicket.activationFrom,
                activationUntil = tempTicket.activationUntil,
                journey = tempTicket.journey,
                deviceId = tempTicket.deviceId
            )
            // The credit comes first, then its receipts. Each receipt therefore appears both
            // inside the credit and as its own entry.
            entries.add(credit)
            entries.addAll(purchases)
        } else {
            val details = tempTicket.details
            // Zero or one detail gives a single receipt. Null details pass a null detail, so
            // buildReceiptItem uses only ticket and order fields.
            if (details == null || details.size <= 1) {
                // firstOrNull also gives null for an empty list, so an empty details list maps
                // like a missing one.
                val ticketDetail = if (details == null) null else details.firstOrNull()
                entries.add(buildReceiptItem(this, tempTicket, ticketDetail))
                continue
            }
            
            // Two or more details each become a receipt. Unlike the quota path, these receipts sit
            // only inside the MultiDetailMyTicket and are not added to the list on their own; e.g.
            // 3 details give one entry holding 3 receipts.
            val purchases = details.map { buildReceiptItem(this, tempTicket, it) }
            val multiDetailTicket = MultiDetailMyTicket(
                purchasedMyTickets = purchases,
                ticketName = tempTicket.ticketName ?: "",
                ticketId = tempTicket.ticketId ?: "",
                orderTicketId = tempTicket.id.toString(),
                orderId = orderId.toString(),
                bookingDate = bookingDate,
                validFrom = tempTicket.validFrom,
                validTo = tempTicket.validTo,
                priceLevel = tempTicket.priceLevel ?: "",
                ticketClass = tempTicket.ticketClass ?: "",
                currency = this.currency,
                price = tempTicket.price ?: 0.00,
                productType = productTypeString ?: "",
                tariff = tempTicket.tariff ?: "",
                productNumber = tempTicket.productNumber ?: "",
                canceled = tempTicket.canceled ?: false,
                refunded = tempTicket.refunded ?: false,
                ticketType = tempTicket.ticketType?.ordinal?.toString() ?: "",
                authorizationNumber = tempTicket.authorizationNumber ?: "",
                orderStatus = this.orderStatus.ordinal,
                paymentMethod = this.paymentMethod.ordinal,
                activationFrom = tempTicket.activationFrom,
                activationUntil = tempTicket.activationUntil,
                journey = tempTicket.journey,
                deviceId = tempTicket.deviceId
            )
            entries.add(multiDetailTicket)
        }
    }
    
    return entries
}

// Mappt saemtliche Bestellungen auf MyTickets
fun List<OrderResult>.mapAllOrders(): List<MyTicket> {
    // An empty input returns early without allocating.
    if (this.isEmpty()) {
        return emptyList()
    }
    
    val travelTickets = ArrayList<MyTicket>()
    // Entries keep the order of the orders and, within each order, the order of its tickets.
    for (order in this) {
        travelTickets.addAll(order.mapOrderEntries())
    }
    return travelTickets
}
