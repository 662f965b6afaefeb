/*
 * Builds a log message showing the ticket's url as the id and its barcode as the tariff.
 */
package ticketing

import ticketing.shop.MyTicket

internal class OrderCheckLog(private val ticket: MyTicket) : () -> String {

    override fun invoke() = "check id: ${ticket.url} and tariff:${ticket.barcode}"
}
