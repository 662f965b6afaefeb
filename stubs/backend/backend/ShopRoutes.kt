// Stand-in for the ticket shop (and its voucher service) under /shop/, written from TicketShopModule's
// requests: init's shopBackend is {baseUrl "$BACKEND/shop", shopDir "TicketShop", voucherDir "Voucher"}.
// State in memory per bearer token (guest orders under their order id): orders priced from the product
// lists kept as data (stubs/backend/data/productlist_*.json, ProductChild EfaId -> Price), vouchers checked
// against the codes held below, homezones, subscriptions. Paying is billing: an order stays unpaid
// (NeedsRedirectionByPaymentProvider) until its provider flow behind RedirectUrl (GET …/Pay/{id}, the
// customer's browser) has run; barcodes, activation, guest validation and invoices need a paid order.
// Calls whose replies the app reads no body error from (ActivateTicket, PdfInvoice, PriceDetailOrder,
// DetailOrder, BestPrice) refuse with an HTTP status: 402 unpaid, 404 unknown.
// Wire format as capitalizedJson writes it: PascalCase keys, enums as ordinals, dates ISO 8601 (UTC).
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

class ShopRoutes(
    private val dataDir: File = File(System.getProperty("user.dir"), "stubs/backend/data"),
) : Routes("/shop/") {
    private class Detail(val id: Long, var qrCode: String = "", var validFrom: Instant, var validTo: Instant, var holder: String = "")
    private class Ticket(
        val id: Long, val ticketId: String, val name: String, val price: Double, var validFrom: Instant, var validTo: Instant,
        var type: Int, val ticketClass: String, val tariff: String, val allowedQuota: Int, val details: List<Detail>,
        var activationFrom: Instant? = null, var activationUntil: Instant? = null, var terminated: Instant? = null,
    )
    private class Order(
        val id: Long, val owner: String, val product: String, var price: Double, val payMethod: Int, val tickets: List<Ticket>,
        var status: Int = NEEDS_REDIRECTION, var refund: Double = 0.0, var voucher: Double = 0.0,
        val passengers: List<Pair<String, Int>> = emptyList(), var modified: Instant = Instant.now(), val booked: Instant = Instant.now(),
    ) {
        val paid get() = status == COMPLETE
    }
    private class Voucher(val type: Int, val total: Double, val rate: Double, val from: Instant, val until: Instant,
                          val ticketClass: String? = null, var used: Double = 0.0, var redeemed: Boolean = false)

    private val orders = mutableListOf<Order>()
    private val homezones = mutableMapOf<String, MutableMap<String, Boolean>>()
    private val devices = mutableMapOf<String, String>()
    private var nextId = 1000L
    private val now get() = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    /** The voucher codes the shop holds. */
    private val vouchers = mapOf(
        "TEN-EURO" to Voucher(NUMERIC, 10.0, 0.0, now.minus(30, ChronoUnit.DAYS), now.plus(365, ChronoUnit.DAYS)),
        "CART-10" to Voucher(PERCENT_CART, 0.0, 10.0, now.minus(30, ChronoUnit.DAYS), now.plus(365, ChronoUnit.DAYS)),
        "CIBO-ADULT" to Voucher(CIBO_ADULT, 2.0, 0.0, now.minus(30, ChronoUnit.DAYS), now.plus(365, ChronoUnit.DAYS)),
        "CIBO-BIKE" to Voucher(CIBO_BICYCLE, 1.0, 0.0, now.minus(30, ChronoUnit.DAYS), now.plus(365, ChronoUnit.DAYS)),
        "OLD-5" to Voucher(NUMERIC, 5.0, 0.0, now.minus(400, ChronoUnit.DAYS), now.minus(35, ChronoUnit.DAYS)),
    )

    /** The homezones one can choose, by identifier. */
    private val homezoneNames = mapOf("HZ-100" to "Innenstadt", "HZ-200" to "Nordstadt", "HZ-300" to "Hafen")

    /** ProductChild EfaId (and parent EfaId) -> price, from the product lists kept as data. */
    private val prices: Map<String, Double> by lazy {
        (dataDir.listFiles { f -> f.name.startsWith("productlist_") } ?: emptyArray()).flatMap { file ->
            Json.parseToJsonElement(file.readText()).jsonObject["Products"]!!.jsonArray.flatMap { parent ->
                parent.jsonObject["ProductChild"]?.jsonArray.orEmpty().mapNotNull { child ->
                    val o = child.jsonObject
                    o.str("EfaId")?.let { id -> o["Price"]?.jsonPrimitive?.doubleOrNull?.let { id to it } }
                }
            }
        }.toMap()
    }

    override fun handle(request: Request): Response = synchronized(this) { answer(request) }
        .also { if (request.path.endsWith("/CreateOrder")) Thread.sleep(orderReplyDelayMillis) }

    private fun answer(request: Request): Response {
        val path = request.path.removePrefix(prefix).removePrefix("TicketShop/")
        if (path.endsWith("ServiceHost/Info")) return Response(200, ByteArray(0), "text/plain",
            mapOf("Date" to java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(now.atZone(ZoneOffset.UTC))))
        if (path.startsWith("Pay/")) return pay(path.removePrefix("Pay/").toLong())
        val body = if (request.method == "POST" && request.body.isNotEmpty()) request.json().jsonObject else JsonObject(emptyMap())
        val guest = path in setOf("CreateGuestOrder", "ValidateGuestOrder", "ConfirmGuestOrder")
        val token = request.bearer?.takeIf { it.isNotEmpty() }
        if (token == null && !guest) return Response.text(401, "Bearer token required")
        val owner = token ?: ""
        val mine = orders.filter { it.owner == owner }
        return when ("${request.method} $path") {
            "POST ListOrdersV2" -> ok("Orders" to JsonArray(listOrders(mine, body).map(::orderJson)))
            "POST OrdersModified" -> ok("Changed" to JsonPrimitive(mine.any { it.modified > Instant.parse(body.str("Since")!!) }))
            "POST CreateOrder", "POST CreateGuestOrder" -> createOrder(owner, body, request.query["payMethod"]?.toInt() ?: 0, request)
            "POST ValidateGuestOrder" -> guestOrder(body)?.let { order ->
                if (!order.paid) error(NOT_PAID, "Order ${order.id} is not paid")
                else ok("PayerDetails" to buildJsonObject { put("FirstName", JsonPrimitive(order.tickets[0].details[0].holder)) })
            } ?: error(NO_ORDER, "No order ${body.str("Id")}")
            "POST ConfirmGuestOrder" -> guestOrder(body)?.let { order ->
                if (!order.paid) error(NOT_PAID, "Order ${order.id} is not paid") else {
                    val owner2 = body["TicketOwner"]!!.jsonObject
                    order.tickets.flatMap { it.details }.forEach { it.holder = "${owner2.str("FirstName").orEmpty()} ${owner2.str("LastName").orEmpty()}".trim() }
                    order.modified = now
                    orderReply(listOf(order), null)
                }
            } ?: error(NO_ORDER, "No order ${body.str("Id")}")
            "POST CreateOrderResult" -> {
                val ids = body.str("TicketOderIds").orEmpty().split(',').mapNotNull { it.trim().toLongOrNull() }
                val found = mine.filter { it.id in ids }
                if (body.str("IsCanceled") == "true") found.forEach { it.status = RETREATED; it.modified = now }
                val unpaid = found.firstOrNull { !it.paid && it.status != RETREATED }
                ok("Orders" to JsonArray(found.map(::orderJson)),
                    "Error" to (unpaid?.let { errorJson(NOT_PAID, "Payment ${body.str("PaymentId")} of order ${it.id} is not completed") } ?: JsonNull))
            }
            "POST CreateCiBoOrder" -> createCiBoOrder(owner, body, request)
            "POST DetailOrder" -> mine.firstOrNull { it.id == body.long("Id") }?.let { Response.json(200, orderJson(it)) }
                ?: Response.text(404, "No order ${body.long("Id")}")
            "POST PriceDetailOrder" -> mine.firstOrNull { it.id.toString() == body.str("Id") && it.product == "CiBo" }?.let { ok("Ticket" to ciBoDetails(it)) }
                ?: Response.text(404, "No check-in order ${body.str("Id")}")
            "POST BestPrice" -> bestPrice(mine, body.str("OrderId"))
            "POST QRCode" -> qrCode(mine, body)
            "POST RefreshDeviceId" -> { devices[owner] = body.str("DeviceId").orEmpty(); ok("Success" to JsonPrimitive(true)) }
            "GET CheckDeleteDependencies" -> ok("Dependencies" to dependencies(mine))
            "POST PdfInvoice" -> {
                val invoiced = mine.filter { it.id in body["TicketOrderId"]!!.jsonArray.map { id -> id.jsonPrimitive.long() } }
                if (invoiced.isEmpty()) Response.text(404, "No such order")
                else if (invoiced.any { !it.paid }) Response.text(402, "No invoice for an unpaid order")
                else ok("Invoice" to JsonPrimitive(java.util.Base64.getEncoder().encodeToString(invoicePdf(invoiced))))
            }
            "GET PaymentInfo" -> ok("Address" to JsonNull, "AllCustomerResults" to JsonArray(emptyList()), "PaymentAgreementInfo" to JsonNull)
            "GET QuotaTicket" -> ok("QuotaData" to JsonArray(mine.flatMap { it.tickets }.filter { it.allowedQuota > 0 }.map {
                buildJsonObject { put("QuotaType", JsonPrimitive(1)); put("TicketName", JsonPrimitive(it.name)); put("BasicTicketId", JsonPrimitive(it.ticketId)); put("QuotaCredit", JsonPrimitive(it.allowedQuota)) }
            }))
            "POST SubscriptionInfo" -> subscription(mine, body.str("TicketClass"))?.let { abo ->
                ok("TerminationDate" to (abo.terminated?.let { JsonPrimitive(it.toString()) } ?: JsonNull),
                    "BarcodeGenerateDate" to JsonNull,
                    "BillingDate" to JsonPrimitive(nextMonth(now).toString()))
            } ?: error(NO_SUBSCRIPTION, "No subscription of class ${body.str("TicketClass")}")
            "POST SubscriptionContractEnd" -> subscription(mine, body.str("TicketClass"))?.let { abo ->
                ok("TicketName" to JsonPrimitive(abo.name),
                    "SubscriptionContractEndDate" to JsonPrimitive((abo.terminated ?: abo.validFrom.atZone(ZoneOffset.UTC).plusYears(1).toInstant()).toString()))
            } ?: error(NO_SUBSCRIPTION, "No subscription of class ${body.str("TicketClass")}")
            "POST CancelSubscription" -> {
                val abo = mine.flatMap { it.tickets }.firstOrNull { it.id == body.long("TicketId") && it.type == ABO_TICKET }
                if (abo == null) ok("Success" to JsonPrimitive(false), "Error" to errorJson(NO_SUBSCRIPTION, "No subscription ${body.long("TicketId")}"))
                else {
                    abo.terminated = nextMonth(now); abo.validTo = abo.terminated!!; abo.type = ABO_CANCELED
                    mine.first { abo in it.tickets }.modified = now
                    ok("Success" to JsonPrimitive(true))
                }
            }
            "POST ActivateTicket" -> activate(mine, body)
            "POST Voucher/VoucherStatus" -> voucherStatus(body.str("VoucherNumber").orEmpty())
            "GET Homezones/List" -> Response.json(200, JsonArray(homezoneNames.map { (id, name) -> homezoneJson(id, name, false) }))
            "GET Homezones/MyHomezones" -> Response.json(200, JsonArray(homezones[owner].orEmpty().map { (id, active) -> homezoneJson(id, homezoneNames[id]!!, active) }))
            "POST Homezones/AddHomezone", "POST Homezones/DisableHomezone" -> {
                val id = body.str("HomezoneIdentifier").orEmpty()
                val adding = path.endsWith("AddHomezone")
                val mineZones = homezones.getOrPut(owner) { linkedMapOf() }
                val refused = when {
                    id !in homezoneNames -> "Unknown homezone $id"
                    !adding && mineZones[id] != true -> "Homezone $id is not active"
                    else -> null
                }
                if (refused == null) mineZones[id] = adding
                Response.json(200, buildJsonObject {
                    put("Success", JsonPrimitive(refused == null)); put("Message", JsonPrimitive(refused ?: "")); put("Code", JsonPrimitive(if (refused == null) 0 else 404))
                })
            }
            else -> Response.text(404, "No shop route for ${request.method} $path")
        }
    }

    private fun createOrder(owner: String, body: JsonObject, payMethod: Int, request: Request): Response {
        val purchase = body["Purchase"]!!.jsonArray.map { it.jsonObject }
        val tickets = purchase.map { line ->
            val ticketId = line.str("TicketId").orEmpty()
            val price = prices[ticketId] ?: return error(NO_PRODUCT, "No product $ticketId")
            val from = line.str("RequestedTime")?.let(Instant::parse) ?: now
            val validity = line.int("TicketType") ?: 0
            val to = line.str("RequestedTimeLatest")?.let(Instant::parse)?.takeIf { it > from } ?: validityEnd(from, validity)
            val quota = line.int("AllowedQuota") ?: 0
            val type = if (validity == YEAR) ABO_TICKET else TICKET
            val details = (0..(line.int("AddTravellers") ?: 0)).map { Detail(nextId++, validFrom = from, validTo = to) }
            Ticket(nextId++, ticketId, line.str("TicketName") ?: ticketId, price * details.size, from, to, type, ticketId,
                line.str("ProductGroup").orEmpty(), if (quota > 1) quota else -1, details)
        }
        var total = tickets.sumOf { it.price }
        val code = body.str("Voucher").orEmpty()
        var discount = 0.0
        if (code.isNotEmpty()) {
            val voucher = vouchers[code]?.takeIf { usable(it) && it.type !in CIBO_VOUCHERS }
                ?: return error(VOUCHER_INVALID, "Voucher $code is not valid for this order")
            discount = when (voucher.type) {
                NUMERIC, NUMERIC_USER -> minOf(voucher.total - voucher.used, total)
                PERCENT_TICKET -> tickets.filter { it.ticketClass == voucher.ticketClass }.sumOf { it.price } * voucher.rate / 100
                else -> total * voucher.rate / 100
            }
            voucher.used += discount
            voucher.redeemed = voucher.type != NUMERIC && voucher.type != NUMERIC_USER || voucher.used >= voucher.total
            total -= discount
        }
        val order = Order(nextId++, owner, "Ticket", total, payMethod, tickets, voucher = discount)
        orders += order
        return orderReply(listOf(order), "${base(request)}Pay/${order.id}")
    }

    /** Guest orders have no owner; ValidateGuestOrder and ConfirmGuestOrder find them by id. */
    private fun guestOrder(body: JsonObject): Order? = orders.firstOrNull { it.owner == "" && it.id.toString() == body.str("Id") }

    private fun createCiBoOrder(owner: String, body: JsonObject, request: Request): Response {
        if (body.bool("IsCancel") == true) {
            val order = orders.firstOrNull { it.owner == owner && it.id.toString() == body.str("OrderId") }
                ?: return ok("OrderId" to JsonPrimitive(0), "RedirectUrl" to JsonNull, "Error" to errorJson(NO_ORDER, "No check-in order ${body.str("OrderId")}"))
            order.status = RETREATED; order.modified = now
            return ok("OrderId" to JsonPrimitive(order.id), "RedirectUrl" to JsonNull)
        }
        val adults = body.int("NumAdults") ?: 0
        val children = body.int("NumChildren") ?: 0
        val bikes = body.int("NumBikes") ?: 0
        val code = body.str("Voucher").orEmpty()
        var discount = 0.0
        if (code.isNotEmpty()) {
            val voucher = vouchers[code]
            val applies = voucher != null && usable(voucher) && when (voucher.type) {
                CIBO, CIBO_ADULT -> adults > 0
                CIBO_CHILD -> children > 0
                CIBO_BICYCLE -> bikes > 0
                else -> false
            }
            if (!applies) return ok("OrderId" to JsonPrimitive(0), "RedirectUrl" to JsonNull,
                "Error" to errorJson(VOUCHER_INVALID, "Voucher $code is not valid for this check-in order"))
            discount = voucher!!.total - voucher.used
            voucher.used = voucher.total; voucher.redeemed = true
        }
        val passengers = List(adults) { "Adult" to it } + List(children) { "Child" to it } + List(bikes) { "Bike" to it }
        val start = now
        val ticket = Ticket(nextId++, "CiBo", "Check-in", 0.0, start, start.plus(1, ChronoUnit.DAYS), CIBO_TICKET, "CiBo", "", -1,
            listOf(Detail(nextId++, validFrom = start, validTo = start.plus(1, ChronoUnit.DAYS))))
        val order = Order(nextId++, owner, "CiBo", 0.0, 0, listOf(ticket), voucher = discount, passengers = passengers)
        orders += order
        return ok("OrderId" to JsonPrimitive(order.id), "RedirectUrl" to JsonPrimitive("${base(request)}Pay/${order.id}"))
    }

    /** The payment provider's flow for [id]: what the customer's browser would complete. */
    private fun pay(id: Long): Response {
        // Any order, whoever owns it, is marked COMPLETE by one request to this route, with no
        // payment step and no bearer token checked. A payment provider would only report an order
        // paid once the customer has paid.
        val order = orders.firstOrNull { it.id == id } ?: return Response.text(404, "No order $id")
        order.status = COMPLETE; order.modified = now
        return Response.text(200, "Order $id paid")
    }

    private fun qrCode(mine: List<Order>, body: JsonObject): Response {
        val id = body.long("Id")
        val order = mine.firstOrNull { o -> o.tickets.any { t -> t.details.any { it.id == id } } }
            ?: return ok("QrCode" to JsonNull, "Error" to errorJson(NO_TICKET, "No ticket with id $id"))
        if (!order.paid) return ok("QrCode" to JsonNull, "Error" to errorJson(NOT_PAID, "Order ${order.id} is not paid"))
        val detail = order.tickets.flatMap { it.details }.first { it.id == id }
        val device = body["CommonOptions"]?.jsonArray?.firstOrNull { it.jsonObject.str("Key") == "DeviceId" }?.jsonObject?.str("Value")
        if (detail.qrCode.isEmpty()) detail.qrCode = "QR-${order.id}-${detail.id}-${device.orEmpty()}"
        return ok("QrCode" to JsonPrimitive(detail.qrCode))
    }

    private fun activate(mine: List<Order>, body: JsonObject): Response {
        val activated = mutableListOf<Order>()
        for (entry in body["Tickets"]!!.jsonArray.map { it.jsonObject }) {
            val order = mine.firstOrNull { o -> o.tickets.any { t -> t.details.any { it.id == entry.long("TicketDetailId") } } }
                ?: return Response.text(404, "No ticket with id ${entry.long("TicketDetailId")}")
            if (!order.paid) return Response.text(402, "Order ${order.id} is not paid")
            val ticket = order.tickets.first { t -> t.details.any { it.id == entry.long("TicketDetailId") } }
            val from = Instant.parse(entry.str("ValidFrom"))
            ticket.activationFrom = from
            ticket.activationUntil = entry.str("ValidUntil")?.let(Instant::parse) ?: from.plus(ticket.validTo.epochSecond - ticket.validFrom.epochSecond, ChronoUnit.SECONDS)
            ticket.details.forEach { it.validFrom = from; it.validTo = ticket.activationUntil!! }
            order.modified = now
            activated += order
        }
        return ok("Orders" to JsonArray(activated.distinct().map(::orderJson)))
    }

    private fun voucherStatus(code: String): Response {
        val v = vouchers[code] ?: return ok(*voucherFields(null, code), "Error" to errorJson(VOUCHER_INVALID, "Unknown voucher $code"))
        val error = if (!usable(v)) errorJson(VOUCHER_INVALID, "Voucher $code is redeemed or expired") else JsonNull
        return ok(*voucherFields(v, code), "Error" to error)
    }

    private fun voucherFields(v: Voucher?, code: String): Array<Pair<String, JsonElement>> = arrayOf(
        "TotalPrice" to JsonPrimitive(v?.total ?: 0.0), "UsedPrice" to JsonPrimitive(v?.used ?: 0.0),
        "Redeemed" to JsonPrimitive(v?.redeemed ?: false), "VatRate" to JsonPrimitive(19.0),
        "DiscountRate" to JsonPrimitive(v?.rate ?: 0.0), "ValidFrom" to JsonPrimitive((v?.from ?: now).toString()),
        "ValidUntil" to JsonPrimitive((v?.until ?: now).toString()), "Usage" to JsonPrimitive(1), "ClientId" to JsonNull,
        "VoucherType" to JsonPrimitive(v?.type ?: 0), "VoucherNumber" to JsonPrimitive(code),
        "RedeemedBy" to (v?.ticketClass?.let(::JsonPrimitive) ?: JsonNull),
    )

    private fun usable(v: Voucher) = !v.redeemed && now >= v.from && now <= v.until

    private fun listOrders(mine: List<Order>, body: JsonObject): List<Order> {
        val timeMask = body.int("ListOrdersTimeFilterMask") ?: 7
        val ticketMask = body.int("ListOrdersTicketFilterMask") ?: 15
        val from = body.str("From")?.let(Instant::parse)
        val to = body.str("To")?.let(Instant::parse)
        fun passes(t: Ticket): Boolean {
            val kind = when {
                t.allowedQuota > 0 -> 1
                t.type == ABO_TICKET || t.type == ABO_CANCELED -> 2
                t.type == CIBO_TICKET -> 8
                else -> 4
            }
            val time = when {
                t.validTo < now -> 2
                t.validFrom > now -> 4
                else -> 1
            }
            return (kind and ticketMask) != 0 && (time and timeMask) != 0 &&
                (from == null || t.validFrom >= from) && (to == null || t.validTo <= to)
        }
        val matching = mine.filter { o -> o.tickets.any(::passes) }.sortedByDescending { it.id }
        return matching.drop(body.int("Index") ?: 0).take(body.int("MaxNumber") ?: matching.size)
    }

    private fun dependencies(mine: List<Order>): JsonObject {
        val tickets = mine.flatMap { it.tickets }
        val valid = tickets.filter { it.validTo > now }
        return buildJsonObject {
            put("HasExpiredTickets", JsonPrimitive(tickets.any { it.validTo <= now }))
            put("HasFutureValidTickets", JsonPrimitive(valid.any { it.validFrom > now }))
            put("HasQuotaTickets", JsonPrimitive(valid.any { it.allowedQuota > 0 }))
            put("HasActiveAbos", JsonPrimitive(valid.any { it.type == ABO_TICKET }))
            put("HasActiveCheckin", JsonPrimitive(mine.any { it.product == "CiBo" && it.status != RETREATED && it.tickets.any { t -> t.validTo > now } }))
            put("EarliestDeleteDateTime", valid.maxOfOrNull { it.validTo }?.let { JsonPrimitive(it.toString()) } ?: JsonNull)
        }
    }

    private fun bestPrice(mine: List<Order>, orderId: String?): Response {
        val current = mine.firstOrNull { it.id.toString() == orderId && it.product == "CiBo" }
            ?: return Response.text(404, "No check-in order $orderId")
        val day = current.tickets[0].validFrom.truncatedTo(ChronoUnit.DAYS)
        val sameDay = mine.filter { it.product == "CiBo" && it.status != RETREATED && it.tickets[0].validFrom.truncatedTo(ChronoUnit.DAYS) == day }
        fun info(of: List<Order>) = buildJsonObject {
            put("price", JsonPrimitive(of.sumOf { it.price }))
            put("tickets", JsonArray(of.map { buildJsonObject { put("name", JsonPrimitive(it.tickets[0].name)); put("price", JsonPrimitive(it.price)) } }))
            put("passengers", JsonArray(of.flatMap { it.passengers }.mapIndexed { i, (type, index) ->
                buildJsonObject { put("type", JsonPrimitive(type)); put("isMain", JsonPrimitive(i == 0)); put("index", JsonPrimitive(index)) }
            }))
        }
        return Response.json(200, buildJsonObject { put("accumulated", info(sameDay)); put("currentOrder", info(listOf(current))) })
    }

    private fun ciBoDetails(order: Order) = buildJsonObject {
        put("ID", JsonPrimitive(order.id)); put("Origin", JsonPrimitive("")); put("Departure", JsonPrimitive(order.tickets[0].validFrom.toString()))
        put("Destination", JsonPrimitive("")); put("Arrival", JsonPrimitive("")); put("Price", JsonPrimitive(order.price))
        put("Refund", JsonPrimitive(order.refund)); put("Voucher", JsonPrimitive(order.voucher)); put("Trips", JsonArray(emptyList()))
    }

    private fun subscription(mine: List<Order>, ticketClass: String?): Ticket? =
        mine.flatMap { it.tickets }.firstOrNull { it.ticketClass == ticketClass && (it.type == ABO_TICKET || it.type == ABO_CANCELED) }

    private fun orderReply(list: List<Order>, redirect: String?) =
        ok("Orders" to JsonArray(list.map(::orderJson)), "RedirectUrl" to (redirect?.let(::JsonPrimitive) ?: JsonNull), "LogMessage" to JsonNull)

    /** A body-level error; the decoder ignores the keys a response type lacks. */
    private fun error(code: Int, message: String): Response = ok("LogMessage" to JsonNull, "Error" to errorJson(code, message))

    private fun orderJson(o: Order) = buildJsonObject {
        put("Id", JsonPrimitive(o.id)); put("Price", JsonPrimitive(o.price)); put("Currency", JsonPrimitive("EUR"))
        put("Refund", JsonPrimitive(o.refund)); put("VatRate", JsonPrimitive(19.0)); put("BookingDate", JsonPrimitive(o.booked.toString()))
        put("Product", JsonPrimitive(o.product)); put("CiBoId", JsonPrimitive(if (o.product == "CiBo") o.id else -1))
        put("OrderStatus", JsonPrimitive(o.status)); put("PaymentMethod", JsonPrimitive(o.payMethod)); put("OrderNumber", JsonPrimitive("B-${o.id}"))
        put("Tickets", JsonArray(o.tickets.map { t ->
            buildJsonObject {
                put("Id", JsonPrimitive(t.id)); put("TicketId", JsonPrimitive(t.ticketId)); put("TicketName", JsonPrimitive(t.name))
                put("Price", JsonPrimitive(t.price)); put("ValidFrom", JsonPrimitive(t.validFrom.toString())); put("ValidTo", JsonPrimitive(t.validTo.toString()))
                put("AllowedQuota", JsonPrimitive(t.allowedQuota)); put("UsedQuota", JsonPrimitive(-1)); put("TicketType", JsonPrimitive(t.type))
                put("TicketClass", JsonPrimitive(t.ticketClass)); put("Tariff", JsonPrimitive(t.tariff)); put("Canceled", JsonPrimitive(t.type == ABO_CANCELED))
                t.activationFrom?.let { put("ActivationFrom", JsonPrimitive(it.toString())) }
                t.activationUntil?.let { put("ActivationUntil", JsonPrimitive(it.toString())) }
                put("Details", JsonArray(t.details.map { d ->
                    buildJsonObject {
                        put("Id", JsonPrimitive(d.id)); put("TicketName", JsonPrimitive(t.name)); put("Price", JsonPrimitive(t.price / t.details.size))
                        put("ValidFrom", JsonPrimitive(d.validFrom.toString())); put("ValidTo", JsonPrimitive(d.validTo.toString()))
                        put("QrCode", JsonPrimitive(d.qrCode)); put("Holder", JsonPrimitive(d.holder))
                    }
                }))
            }
        }))
    }

    private fun homezoneJson(id: String, name: String, active: Boolean) = buildJsonObject {
        put("HomezoneIdentifier", JsonPrimitive(id)); put("Name", JsonPrimitive(name)); put("Active", JsonPrimitive(active))
    }

    /**
     * The bytes hold only the PDF header, one comment line and the end-of-file marker, with no
     * objects, cross-reference table or trailer, so a PDF reader may refuse them as a document.
     * The order numbers and prices sit as plain text in that comment line.
     */
    private fun invoicePdf(invoiced: List<Order>): ByteArray =
        "%PDF-1.4\n% Invoice ${invoiced.joinToString { "B-${it.id} ${it.price} EUR" }}\n%%EOF\n".toByteArray()

    private fun validityEnd(from: Instant, validity: Int): Instant = from.atZone(ZoneOffset.UTC).let {
        when (validity) {
            DAY -> it.plusDays(1); WEEK -> it.plusWeeks(1); MONTH -> it.plusMonths(1)
            HALFYEAR -> it.plusMonths(6); YEAR -> it.plusYears(1); else -> it.plusHours(2)
        }
    }.toInstant()

    private fun nextMonth(at: Instant): Instant =
        at.atZone(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).truncatedTo(ChronoUnit.DAYS).toInstant()

    private fun base(request: Request) = "http://${request.headers["host"]}$prefix" + "TicketShop/"

    private fun ok(vararg fields: Pair<String, JsonElement>): Response =
        Response.json(200, JsonObject(mapOf("Error" to JsonNull) + fields.toMap()))

    private fun errorJson(id: Int, message: String) = buildJsonObject {
        put("Subject", JsonPrimitive("Shop")); put("Message", JsonPrimitive(message)); put("MessageId", JsonPrimitive(id))
    }

    private fun JsonObject.str(key: String) = this[key]?.takeIf { it != JsonNull }?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(key: String) = this[key]?.takeIf { it != JsonNull }?.jsonPrimitive?.intOrNull
    private fun JsonObject.long(key: String) = this[key]?.takeIf { it != JsonNull }?.jsonPrimitive?.longOrNull
    private fun JsonObject.bool(key: String) = this[key]?.takeIf { it != JsonNull }?.jsonPrimitive?.booleanOrNull
    private fun JsonPrimitive.long() = longOrNull ?: content.toLong()

    companion object {
        /** How long a CreateOrder reply is held after the order was taken: a slow network, past the app's request timeout. */
        @Volatile
        var orderReplyDelayMillis = 0L

        // OrderStatus ordinals
        private const val COMPLETE = 2
        private const val NEEDS_REDIRECTION = 4
        private const val RETREATED = 10
        // TicketType ordinals (ticketing.shop.TicketType)
        private const val TICKET = 1
        private const val ABO_TICKET = 4
        private const val ABO_CANCELED = 5
        private const val CIBO_TICKET = 6
        // Voucher.VoucherType ordinals
        private const val NUMERIC = 1
        private const val PERCENT_TICKET = 2
        private const val PERCENT_CART = 3
        private const val NUMERIC_USER = 5
        private const val CIBO = 6
        private const val CIBO_ADULT = 7
        private const val CIBO_CHILD = 8
        private const val CIBO_BICYCLE = 9
        private val CIBO_VOUCHERS = setOf(CIBO, CIBO_ADULT, CIBO_CHILD, CIBO_BICYCLE)
        // Order.ticketType: the ticket's time validity as OrderGenerator numbers it
        private const val DAY = 3
        private const val WEEK = 4
        private const val MONTH = 5
        private const val HALFYEAR = 6
        private const val YEAR = 7
        // Error MessageIds
        private const val NO_TICKET = -1012
        private const val NOT_PAID = -1101
        private const val NO_ORDER = -1102
        private const val NO_PRODUCT = -1103
        private const val VOUCHER_INVALID = -1104
        private const val NO_SUBSCRIPTION = -1105
    }
}
