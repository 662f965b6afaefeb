/*
 * Caches the order list for the active-tickets query in a JSON file, with an in-memory copy, and
 * decides when to fetch it again from the shop backend. fill first asks whether orders changed
 * since the saved timestamp, and skips that request when the save is from the same day. It then
 * fetches the active list or reuses the saved one, and in both cases passes it through
 * TicketStorage.updateBarcodes before saving. loadFilteredTickets answers queries the active
 * payload covers from the saved list.
 */
package app.ticket.storage

import app.device.DateTime
import app.device.JsonProvider
import app.payment3.ListOrdersV2Payload
import app.payment3.OrderModifiedPayload
import app.ticket.ContextHolder
import app.ticket.TicketFilter
import kotlinx.serialization.builtins.nullable
import storage.file.FileUtils
import storage.file.LocalFile
import http.ShopBackend
import ticketing.error.TicketingException as ErrorException
import ticketing.http.TicketShopModule
import ticketing.shop.OrderResult

internal class TicketFilePersistence {

    private val storageFile: LocalFile = ContextHolder.context.store.filesFile("shop/storage/active_tickets.json")

    /**
     * Set by every save and by each successful decode; null means nothing has been loaded yet or
     * the tickets were cleared.
     */
    private var cachedTickets: Entry? = null

    init {
        // Strips the file name, so the parent folder exists before any write.
        val directory = storageFile.absolutePath.substringBeforeLast('/')
        FileUtils.makeDirs(directory)
    }

    /**
     * True when nothing is saved or the backend reports a change; a failed request gives null here
     * and counts as no change.
     */
    private suspend fun didOrdersChange(backend: ShopBackend, authToken: String): Boolean {
        val savedTickets = loadTickets() ?: return true

        val savedAt = savedTickets.timestamp
        if (savedAt.isSameDate(DateTime())) {
            return false
        }

        val hasChanged = TicketShopModule.requestOrdersModified(
            payload = OrderModifiedPayload(savedAt),
            auth = authToken,
            shopUrl = backend.shopUrl,
        ).getOrNull()?.hasChanged

        // If the orders haven't changed, the barcodes are up to date.
        // So we advance the timestamp of the saved orders to prevent another request.
        if (hasChanged == false) {
            // A failed request does not reach this line, so the next call asks the backend again.
            saveTickets(Entry(timestamp = DateTime(), orders = savedTickets.orders))
        }

        return hasChanged == true
    }

    private fun loadTickets(): Entry? {
        try {
            cachedTickets?.let { return it }
            if (!storageFile.exists()) return null

            val text = storageFile.readText() ?: return null
            // The serializer is nullable, so a JSON null in the file decodes to null.
            return JsonProvider.json.decodeFromString(Entry.serializer().nullable, text).also {
                cachedTickets = it
            }
        } catch (ex: Throwable) {
            logger.e(ex) { "Failed to decode saved tickets in file ${storageFile.absolutePath}" }

            // the file is corrupted
            storageFile.deleteRecursively()
        }
        return null
    }

    private fun saveTickets(entry: Entry?) {
        // The cache is set before writing, so a failed write still leaves the new entry in memory.
        cachedTickets = entry
        if (entry == null) {
            storageFile.deleteRecursively()
        } else {
            try {
                val text = JsonProvider.json.encodeToString(Entry.serializer(), entry)
                storageFile.createFile()
                storageFile.writeText(text)
                storageFile.touch()
            } catch (ex: Throwable) {
                logger.e(ex) { "Failed to save valid tickets in file ${storageFile.absolutePath}" }
            }
        }
    }

    private suspend fun updateBarcodes(tickets: List<OrderResult>?, backend: ShopBackend, authToken: String) {
        if (tickets == null) return
        // Keeps the original fetch time, so refreshing barcodes does not delay the next change
        // check; with nothing saved, now is used.
        val savedTimestamp = loadTickets()?.timestamp ?: DateTime()

        TicketStorage.updateBarcodes(tickets, backend, authToken)

        saveTickets(Entry(savedTimestamp, tickets))
    }

    fun clearTickets() {
        saveTickets(null)
    }

    suspend fun fill(backend: ShopBackend, authToken: String) {
        if (didOrdersChange(backend, authToken)) {
            val result = TicketShopModule
                .requestListOrdersV2(activePayload, authToken, backend.shopUrl)

            // A failure whose error is null falls through, and a null response then makes
            // updateBarcodes return at once.
            val errorCode = if (result.isSuccess) null else (result.exceptionOrNull() as ErrorException).error
            if (errorCode != null) {
                logger.warn { "Failed to load active tickets. $errorCode" }
                return
            }

            val response = result.getOrNull()
            // A successful response can still carry its own error.
            if (response?.error != null) {
                logger.warn { "Failed to load active tickets. ${response.error}" }
                return
            }

            updateBarcodes(response?.orders, backend, authToken)
        } else {
            updateBarcodes(loadTickets()?.orders, backend, authToken)
        }
    }

    suspend fun loadFilteredTickets(payload: ListOrdersV2Payload): List<OrderResult>? {
        // Only queries that the active payload covers can be answered from the file.
        if (!matchesPayload(payload)) return null

        val orders = loadTickets()?.orders ?: return null
        return TicketFilter.filter(payload, orders)
    }

    /**
     * It does nothing if the payload isn't the active tickets payload.
     */
    suspend fun saveIfActive(tickets: List<OrderResult>, payload: ListOrdersV2Payload) {
        // Requires equality, which is stricter than matchesPayload, so narrower query results
        // never replace the full active list.
        if (payload != activePayload) return

        saveTickets(Entry(
            timestamp = DateTime(),
            orders = tickets,
        ))
    }

    fun matchesPayload(payload: ListOrdersV2Payload): Boolean =
        activePayload.covers(payload)

    suspend fun refreshBarcodes(backend: ShopBackend, authToken: String) {
        updateBarcodes(loadTickets()?.orders, backend, authToken)
    }
}
