/*
 * Keeps guest orders in their own JSON file, using the same scheme of a cache first and then the
 * file for loads and saves. Orders are appended with no check on their id. Both adding and pruning
 * replace the entry timestamp with the current time. Pruning compares the current time with each
 * ticket's validTo advanced by plusTime(30).
 */
package app.ticket.storage

import app.device.DateTime
import app.device.JsonProvider
import app.ticket.ContextHolder
import app.ticketing.extensions.plusTime
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import storage.file.FileUtils
import ticketing.shop.OrderResult

class GuestOrderTicketStore {
    private val file = ContextHolder.context.store
        .filesFile(
            "shop/storage/guest_order_tickets.json"
        )
    private var cache: Entry? = null

    init {
        FileUtils.makeDirs(file.absolutePath.substringBeforeLast('/'))
    }

    private fun loadTickets(): Entry? {
        return runCatching {
            cache ?: run {
                // A missing file returns null from loadTickets and is not cached, so each call
                // checks the file again.
                if (!file.exists()) return null
                file.readText()
                    ?.let { JsonProvider.json.decodeFromString<Entry?>(it) }
                    .also { cache = it }
            }
        }.onFailure {
            GuestTicketStorageLog.logger.e(
                throwable = it,
                tag = { "Failed to decode saved tickets in file ${file.absolutePath}" },
            )
            // Deletes the file that could not be decoded, so the next addOrder writes a new entry.
            file.deleteRecursively()
        }.getOrNull()
    }

    private fun saveTickets(entry: Entry?) {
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
                GuestTicketStorageLog.logger.e(
                    throwable = it,
                    tag = { "Failed to save valid tickets in file ${file.absolutePath}" },
                )
            }
        }
    }

    fun addOrder(order: OrderResult) {
        val entry = loadTickets()
        if (entry == null) {
            saveTickets(Entry(timestamp = DateTime(), orders = listOf(order)))
        } else {
            val newOrders = entry.orders.toMutableList()
            // An order already stored under the same id is added again, not merged.
            newOrders.add(order)
            saveTickets(entry.copy(timestamp = DateTime(), orders = newOrders.toList()))
        }
    }

    // Keeps only orders whose tickets are all less than 30 days past their validity end.
    fun removeExpiredOrders() {
        val entry = loadTickets() ?: return
        // An order with no tickets is kept, because all on an empty list is true.
        val filteredOrders = entry.orders.fold(mutableListOf<OrderResult>()) { acc, order ->
            if (order.tickets.all { DateTime() < it.validTo.plusTime(30) }) {
                acc.add(order)
            }

            acc
        }
        // Saves even when nothing was removed. If every order expired, an entry with an empty list
        // is written rather than the file being deleted.
        saveTickets(entry.copy(timestamp = DateTime(), orders = filteredOrders.toList()))
    }

    fun getTickets(): List<OrderResult> {
        val tickets = loadTickets()?.orders
        // A missing file and an unreadable file both come back as an empty list.
        return tickets ?: emptyList()
    }
}
