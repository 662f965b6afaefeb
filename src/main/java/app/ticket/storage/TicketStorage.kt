/*
 * Acts as the single access point for ticket data, backed by separate stores for live and fallback
 * product lists, locally persisted tickets, a remote ticket source, active (activation) orders and
 * past guest orders, plus a barcode cache. Order reads go through getOrders, which tries the local
 * store first and the remote source second. A coroutine Mutex serializes most store access.
 * Barcodes are filled in place on ticket details, either from the cache or from the shop backend,
 * before pending activation orders are merged into fresh results.
 */
package app.ticket.storage

import app.device.DateTime
import app.logging.LoggerFactory
import app.payment3.ListOrdersV2Payload
import app.storage.BarcodeStorage
import app.storage.DefaultBarcodeStorage
import http.ShopBackend
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import shop.provider.DefaultShopNetworkProvider
import ticketing.Product
import ticketing.error.ErrorCode
import ticketing.shop.AboSubType
import ticketing.shop.OrderResult
import ticketing.shop.OrderResultTicket
import ticketing.shop.OrderResultTicketDetail

object TicketStorage {
    /**
     * Kotlin's Mutex is not reentrant, so code holding this lock must not call getOrders, which
     * takes it again.
     */
    private val mutex = Mutex()
    /**
     * Passed to the QR-code request as its base URL; it stays empty until a caller sets it.
     */
    var baseUrl: String = ""

    private val liveProductStore = ProductListFilePersistence(true)
    private val fallbackProductStore = ProductListFilePersistence(false)
    private val remoteTicketSource = RemoteTicketSource()
    private val localTicketStore = TicketFilePersistence()
    private val activeOrderStore = ActivationTicketStore()
    private val pastOrderStore = GuestOrderTicketStore()

    fun getProductList(live: Boolean): List<Product>? {
        return if (live) {
            liveProductStore.getProductList()
        } else {
            fallbackProductStore.getProductList()
        }
    }

    suspend fun setProductList(products: List<Product>, isLive: Boolean) {
        mutex.withLock {
            val store = if (isLive) liveProductStore else fallbackProductStore
            store.updateProductList(products)
        }
    }

    fun getActiveOrders(): List<OrderResult>? {
        return activeOrderStore.getTickets()
    }

    fun getPastOrders(): List<OrderResult>? {
        return pastOrderStore.getTickets()
    }

    /**
     * When orders are found, barcodes are refreshed before returning, while the full local fill
     * and past-order expiry run in the background and do not change the returned list. Otherwise
     * the local store is filled only if it matches the filter, and the lookup is retried once; if
     * it does not match, the result is null.
     */
    suspend fun getTickets(
        filter: ListOrdersV2Payload,
        backend: ShopBackend,
        bearerToken: String,
    ): List<OrderResult>? {
        val orders = getOrders(filter)

        return if (orders != null) {
            mutex.withLock {
                localTicketStore.refreshBarcodes(backend, bearerToken)
            }
            // GlobalScope is not tied to the caller, so this work can finish after getTickets has
            // returned.
            GlobalScope.launch {
                mutex.withLock {
                    localTicketStore.fill(backend, bearerToken)
                    pastOrderStore.removeExpiredOrders()
                }
            }

            orders
        } else {
            val localStored = localTicketStore.matchesPayload(filter)
            if (!localStored) {
                null
            } else {
                mutex.withLock {
                    localTicketStore.fill(backend, bearerToken)
                    pastOrderStore.removeExpiredOrders()
                }

                // Called after the lock is released because getOrders takes the same mutex.
                getOrders(filter)
            }
        }
    }

    /**
     * Both writes happen under one lock, so no read sees the remote source updated while local
     * persistence is not.
     */
    suspend fun setTickets(tickets: List<OrderResult>, filter: ListOrdersV2Payload) {
        mutex.withLock {
            remoteTicketSource.sendTickets(tickets, filter)
            localTicketStore.saveIfActive(tickets, filter)
        }
    }

    suspend fun updateBarcodes(orderResults: List<OrderResult>?, backend: ShopBackend, bearerToken: String) {
        // Orders with product type "CiBo" get no barcode handling; every detail of every other
        // ticket is processed one after another.
        orderResults?.forEach { order ->
            if (order.productType != "CiBo") {
                order.tickets.forEach { ticket ->
                    ticket.details?.forEach { ticketD ->
                        updateBarcode(ticket, ticketD, backend, bearerToken)
                    }
                }
            }
        }
    }

    fun addPastOrder(order: OrderResult) {
        pastOrderStore.addOrder(order)
    }

    fun addActiveOrder(order: OrderResult) {
        activeOrderStore.mergeOrder(order)
    }

    fun clearActiveOrders() {
        activeOrderStore.clear()
    }

    suspend fun mergePendingActivationTickets(
        orderResults: List<OrderResult>,
        backend: ShopBackend,
        bearerToken: String,
    ): List<OrderResult> {
        // A null active-order list means there is nothing to merge, so the input is returned
        // untouched and no barcodes are requested.
        val pendingOrders = getActiveOrders() ?: return orderResults

        // Fills qrCode on the pending orders' details in place, so the merge below carries those
        // barcodes.
        updateBarcodes(pendingOrders, backend, bearerToken)

        return orderResults.map { new ->
            mergeOrder(new, pendingOrders.firstOrNull { it.id == new.id })
        }
    }

    /**
     * Active orders, past orders and product lists are left as they are.
     */
    fun clearAll() {
        remoteTicketSource.clear()
        localTicketStore.clearTickets()
        DefaultBarcodeStorage().clear()
    }

    private suspend fun getOrders(filter: ListOrdersV2Payload): List<OrderResult>? = mutex.withLock {
        localTicketStore.loadFilteredTickets(filter) ?: remoteTicketSource.fetchOrders(filter)
    }

    private suspend fun updateBarcode(
        ticket: OrderResultTicket,
        ticketDetail: OrderResultTicketDetail,
        backend: ShopBackend,
        bearerToken: String,
    ) {
        // Details without validTo are skipped entirely, including the cache checks.
        val validTo = ticketDetail.validTo ?: return
        val barcodeStorage = DefaultBarcodeStorage()

        val cachedCode = barcodeStorage.getBarcode(ticketDetail.ticketId.toString())

        // Each case is decided by server code and cached code. Server "X" with an empty cache
        // means "X" is cached. An empty server code with cache "X" means the detail gets "X". If
        // both are set, nothing changes and the later checks fall through.
        if (!ticketDetail.qrCode.isNullOrEmpty() && cachedCode.isEmpty()) {
            barcodeStorage.saveBarcode(ticketDetail.ticketId.toString(), ticketDetail.qrCode!!)
            return
        }

        if (ticketDetail.qrCode.isNullOrEmpty() && cachedCode.isNotEmpty()) {
            // use the cached barcode
            ticketDetail.qrCode = cachedCode
            return
        }

        // Details with ticketOnDeparture are never requested online.
        if (ticketDetail.ticketOnDeparture != null) return

        // Only a still-valid detail with no code anywhere is fetched. For example, DateTime()
        // after validTo skips the request.
        if (ticketDetail.qrCode.isNullOrEmpty() && cachedCode.isEmpty() && DateTime() <= validTo) {
            if (ticket.aboSubType == AboSubType.FlexTicket) {
                LoggerFactory.getLogger("BarcodeProvider").info { "Skipping QRCode request for flexticket: $ticketDetail" }
                return
            }

            getBarcodeOnline(ticketDetail, backend, bearerToken, barcodeStorage)
        }
    }

    private suspend fun getBarcodeOnline(
        ticketDetail: OrderResultTicketDetail,
        backend: ShopBackend,
        bearerToken: String,
        barcodeStorage: BarcodeStorage,
    ) {
        val logger = LoggerFactory.getLogger("BarcodeProvider")
        logger.debug { "Requesting barcode for ticket: $ticketDetail" }

        // With an empty token, no request is made and the detail stays unchanged.
        if (bearerToken.isNotEmpty()) {
            val shopProvider = DefaultShopNetworkProvider(backend)

            val result = shopProvider.requestQRCode(ticketDetail.ticketId, baseUrl, bearerToken)

            val qrCode = result.first

            // The second element of the pair is the error. Only the no-ticket error from this tag
            // produces an empty code that gets stored; any other error leaves the detail and the
            // cache untouched.
            if (result.second != null) {
                logger.debug { "saving empty string as qrcode" }
                val error = result.second!!
                if (error.tag == "net.belteria.ticketing" &&
                    error.code == ErrorCode.NoTicketAvailableWithTheID.code
                ) {
                    ticketDetail.qrCode = ""
                } else {
                    return
                }
            } else {
                if (qrCode != null) {
                    ticketDetail.qrCode = qrCode
                } else {
                    // A success without a code saves nothing.
                    return
                }
            }

            barcodeStorage.saveBarcode(ticketDetail.ticketId.toString(), ticketDetail.qrCode!!)
        }
    }

    /**
     * Keeps pendingOrder's own fields but takes the ticket list from newOrder. Pending tickets
     * absent from newOrder are dropped.
     */
    private fun mergeOrder(newOrder: OrderResult, pendingOrder: OrderResult?): OrderResult {
        if (pendingOrder == null) {
            return newOrder
        }

        val newTickets = newOrder.tickets.toMutableList()

        // combine tickets with same id to keep barcodes from pendingOrder and additional fields from newOrders
        newTickets.forEachIndexed { index, pt ->
            pendingOrder.tickets.firstOrNull { it.id == pt.id }?.let { nt ->
                val newDetails = pt.details?.toMutableList() ?: mutableListOf()

                // Each pending detail replaces the new detail with the same ticketId. For example,
                // new details [A, B] and pending [B'] give [A, B']. Every pending ticketId must
                // exist among the new details, or indexOfFirst returns -1 and the assignment
                // throws.
                nt.details?.forEach { nd ->
                    newDetails[newDetails.indexOfFirst { it.ticketId == nd.ticketId }] = nd // update with new information
                }

                newTickets[index] = pt.copy(details = newDetails)
            }
        }

        return pendingOrder.copy(tickets = newTickets)
    }
}
