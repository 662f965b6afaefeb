/*
 * Declares the shop's network contract for orders, guest checkout, purchased tickets, invoices, QR
 * codes, homezones, subscriptions, ticket activation and vouchers, and leaves the transport to
 * implementations. Most calls take an access token and return a pair of a result and a nullable
 * TicketingError. The guest-order calls take no token. Several calls break this shape:
 * requestPurchasedTickets returns a CartUpdateResult, refreshDeviceId returns a Result, and the
 * homezone add and disable calls return only a nullable error. Some pairs declare a non-null first
 * element, so implementations must build a result value even when they report an error.
 */
package shop.provider

import app.device.DateTime
import app.homezone.HomeZone
import app.logging.LoggerFactory
import app.payment3.ActivationTicket
import app.payment3.CancelSubscriptionResponse
import app.payment3.CiBoOrderResponse
import app.payment3.CiBoTicketDetails
import app.payment3.OrderResponse
import app.payment3.QuotaTicketInfo
import app.payment3.SubscriptionInfoResponse
import app.payment3.ValidateGuestOrderResponse
import app.ticketing.api.Payer
import app.ticketing.api.PaymentMethod
import kotlinx.serialization.Serializable
import ticketing.error.TicketingError
import ticketing.shop.BestPriceResult
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.CreateOrderResultPayload
import ticketing.shop.CustomerInfo
import ticketing.shop.DeleteDependencies
import ticketing.shop.Order
import ticketing.shop.OrderResult
import ticketing.shop.PayMethod
import ticketing.shop.Voucher

@Serializable
abstract class ShopNetworkProvider {
    /**
     * Transient keeps the logger out of serialization, and being protected lets every subclass log
     * under the same name.
     */
    @kotlinx.serialization.Transient
    protected val logger = LoggerFactory.getLogger("ShopNetworkProvider")

    abstract suspend fun validateGuestOrder(orderId: String): Pair<ValidateGuestOrderResponse?, TicketingError?>
    abstract suspend fun createGuestOrder(order: Order, voucher: Voucher?, paymentMethod: PaymentMethod, payMethod: PayMethod): Pair<OrderResponse?, TicketingError?>
    abstract suspend fun createOrders(orders: List<Order>, voucher: Voucher?, payPalClientMetadataId: String?, deviceId: String?, accessToken: String?): Pair<OrderResponse?, TicketingError?>
    abstract suspend fun confirmGuestOrder(orderId: String, payer: Payer, ticketOwner: Payer?): Pair<OrderResponse?, TicketingError?>
    /**
     * The response is non-null, so a value is required even alongside an error.
     */
    abstract suspend fun requestCreateCiBoOrder(payload: CreateCiBoOrderPayload, accessToken: String): Pair<CiBoOrderResponse, TicketingError?>
    /**
     * The list is non-null, so an empty list is what accompanies an error.
     */
    abstract suspend fun requestCreateOrderResult(payload: CreateOrderResultPayload, accessToken: String): Pair<List<OrderResult>, TicketingError?>
    /**
     * Paged by pageNumber and maxNumberOfItems; the date range, eventId and deviceId are optional
     * filters.
     */
    abstract suspend fun requestPurchasedTickets(eventStartDateFrom: DateTime?, eventStartDateTo: DateTime?, eventId: Int?, deviceId: Int?, pageNumber: Int, maxNumberOfItems: Int, accessToken: String, loadFromCloud: Boolean): CartUpdateResult
    abstract suspend fun requestDetailOrder(orderId: Long, accessToken: String): Pair<OrderResult?, TicketingError?>
    abstract suspend fun requestQRCode(orderId: Long, deviceId: String, accessToken: String): Pair<String?, TicketingError?>
    /**
     * Failure travels as a failed Result rather than as a TicketingError.
     */
    abstract suspend fun refreshDeviceId(deviceId: String, accessToken: String): Result<Unit>
    abstract suspend fun requestCheckDeleteDependecies(accessToken: String): Pair<DeleteDependencies?, TicketingError?>
    /**
     * Order ids are Strings here, while requestDetailOrder, requestQRCode and requestPdfInvoice
     * take a Long.
     */
    abstract suspend fun requestCiBoTicketDetails(orderId: String, accessToken: String): Pair<CiBoTicketDetails?, TicketingError?>
    abstract suspend fun requestBestPrice(orderId: String, accessToken: String): Pair<BestPriceResult?, TicketingError?>
    abstract suspend fun requestPdfInvoice(orderId: Long, accessToken: String): Pair<String?, TicketingError?>
    abstract suspend fun requestCustomerInfos(accessToken: String): Pair<CustomerInfo?, TicketingError?>
    /**
     * Returns only a nullable TicketingError, with no result value.
     */
    abstract suspend fun addHomezone(homezoneId: String, accessToken: String): TicketingError?
    abstract suspend fun disableHomezone(homezoneId: String, accessToken: String): TicketingError?
    abstract suspend fun getMyHomezones(accessToken: String): Pair<List<HomeZone>?, TicketingError?>
    abstract suspend fun getHomezoneList(accessToken: String): Pair<List<HomeZone>?, TicketingError?>
    abstract suspend fun requestQuotaTicketInfo(accessToken: String): Pair<List<QuotaTicketInfo>?, TicketingError?>
    abstract suspend fun requestSubscriptionInfo(subscriptionTicketClass: String, accessToken: String): Pair<SubscriptionInfoResponse?, TicketingError?>
    abstract suspend fun requestSubscriptionContractEnd(subscriptionTicketClass: String, accessToken: String): Pair<DateTime?, TicketingError?>
    /**
     * The cancel response is non-null, as in requestCreateCiBoOrder.
     */
    abstract suspend fun cancelSubscription(ticketId: String, accessToken: String): Pair<CancelSubscriptionResponse, TicketingError?>
    abstract suspend fun activateTickets(accessToken: String, payload: List<ActivationTicket>): Pair<List<OrderResult>?, TicketingError?>
    abstract suspend fun checkVoucherStatus(voucherNumber: String, accessToken: String): Pair<Voucher?, TicketingError?>
}
