/*
 * Keeps pending activation orders in one JSON file and merges each incoming order into it by order
 * id. All reads go through loadTickets, which returns the in-memory cache once it is set and
 * otherwise decodes the file into the cache. All writes go through saveTickets, which sets the
 * cache first and then writes the file, or deletes it when given null. A file that fails to decode
 * is deleted and read as null, so the next merge starts a new entry.
 */
package app.ticket.storage

import app.device.DateTime
import app.device.JsonProvider
import app.ticket.ContextHolder
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import storage.file.FileUtils
import ticketing.shop.OrderResult

class ActivationTicketStore {
    private val file = ContextHolder.context.store
        .filesFile(
            "shop/storage/activation_pending_tickets.json"
        )
    /**
     * Null until a load or save fills it; after that, reads no longer touch the file.
     */
    private var cache: Entry? = null

    init {
        // Creates the parent folder so that createFile and writeText in saveTickets have a
        // directory to write into.
        FileUtils.makeDirs(file.absolutePath.substringBeforeLast('/'))
    }

    private fun loadTickets(): Entry? {
        return runCatching {
            cache ?: run {
                // This returns from loadTickets itself and leaves the cache null, so a missing
                // file is checked again on every call.
                if (!file.exists()) return null
                file.readText()
                    ?.let { JsonProvider.json.decodeFromString<Entry?>(it) }
                    .also { cache = it }
            }
        }.onFailure {
            ActivationTicketStorageLog.logger.e(
                throwable = it,
                tag = { "Failed to decode saved tickets in file ${file.absolutePath}" },
            )
            // Removes the unreadable file so that later loads see no file instead of failing
            // again.
            file.deleteRecursively()
        }.getOrNull()
    }

    private fun saveTickets(entry: Entry?) {
        // The cache is set before the write, so a failed write still leaves this instance serving
        // the new entry from memory.
        cache = entry
        if (entry == null) {
            file.deleteRecursively()
        } else {
            runCatching {
                val content = JsonProvider.json.encodeToString(entry)
                file.createFile()
                file.writeText(content)
                file.touch()
            }.onFailure {
                ActivationTicketStorageLog.logger.e(
                    throwable = it,
                    tag = { "Failed to save valid tickets in file ${file.absolutePath}" },
                )
            }
        }
    }

    fun mergeOrder(order: OrderResult) {
        val entry = loadTickets()
        if (entry != null) {
            val newOrders = entry.orders.toMutableList()
            val existingOrder = newOrders.firstOrNull { it.id == order.id }
            // A stored order with the same id gets the incoming tickets added
            // and the details of tickets present in both orders appended.
            val combinedOrder = existingOrder?.let { existingOrderValue ->
                newOrders.remove(existingOrderValue)
                val newTickets = existingOrderValue.tickets.toMutableList()
                val newTicketIds = newTickets.map { it.id }.toHashSet()
                val ticketIdsFromNewOrder = order.tickets.map { it.id }.toHashSet()
                val sharedTicketIds = ticketIdsFromNewOrder.filter { it in newTicketIds }
                // After this, the set holds only ids not yet stored: stored ids {1, 2} and
                // incoming {2, 3} give shared [2] and new {3}.
                ticketIdsFromNewOrder
                    .removeAll(newTicketIds)

                // Each new id is appended after the stored tickets, so stored tickets keep their
                // positions.
                ticketIdsFromNewOrder.forEach { ticketId ->
                    newTickets.add(order.tickets.first { ticket -> ticket.id == ticketId })
                }

                sharedTicketIds.forEach { ticketId ->
                    val existingTicket = newTickets.first { ticket -> ticket.id == ticketId }
                    val newTicket = order.tickets.first { ticket -> ticket.id == ticketId }
                    // Null details count as empty, so stored details [a] plus incoming null give
                    // [a], and neither side is dropped.
                    val existingDetails = existingTicket.details ?: emptyList()
                    val newDetails = newTicket.details ?: emptyList()
                    newTickets[newTickets.indexOfFirst { it.id == ticketId }] =
                        existingTicket.copy(details = existingDetails + newDetails)
                }

                // Only the ticket list changes; the stored order's other fields win over those of
                // the incoming order.
                existingOrderValue.copy(tickets = newTickets)
            } ?: order

            // The merged or new order moves to the end of the list.
            newOrders.add(combinedOrder)
            // The entry keeps the timestamp from when it was first created.
            saveTickets(entry.copy(orders = newOrders.toList()))
        } else {
            saveTickets(Entry(timestamp = DateTime(), orders = listOf(order)))
        }
    }

    fun clear() {
        saveTickets(null)
    }

    fun getTickets(): List<OrderResult>? {
        return loadTickets()?.orders
    }
}
