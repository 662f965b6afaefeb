package ticketing

import app.device.DateTime
import app.payment3.OrderResponse
import app.payment3.SubscriptionInfoResponse
import app.payment3.ValidateGuestOrderResponse
import ticketing.shop.CreateCiBoOrderPayload
import ticketing.shop.Voucher

/**
 * Each nested log type implements Function0<Any>, so its text is built only when invoked, which
 * lets a logger skip the string work for entries it does not emit. Objects hold fixed text and are
 * shared; classes keep references to the values they report.
 */
class TicketManager {
    /**
     * shoppingCartSummary() runs inside invoke, so the text shows the cart as it is when the
     * message is rendered, not when this log entry was created.
     */
    private object ShoppingCartLog : Function0<Any> {
        override fun invoke() = "shoppingCart: ${shoppingCartSummary()}"
    }

    private class SelectedLanguageLog(val selectedLanguage: String) : Function0<Any> {
        override fun invoke() = "selectedLanguage called: $selectedLanguage"
    }

    /**
     * The response is interpolated through its toString, so the detail logged depends on how
     * OrderResponse renders itself.
     */
    private class OrderResultLog(val result: OrderResponse) : Function0<Any> {
        override fun invoke() = "Order Result: $result"
    }

    /**
     * The trailing blank lines separate this product dump from the next log entry.
     */
    private class OriginalProductLog(val original: Product) : Function0<Any> {
        override fun invoke() = "Original product: $original\n\n"
    }

    private class ProductBeforeValidationLog(val product: Product) : Function0<Any> {
        override fun invoke() = "Product Before Validation: $product\n\n"
    }

    private class ProductDuringValidationLog(val productValidationResult: ProductOptionValidationResult) : Function0<Any> {
        override fun invoke() = "Product During Validation isPurchasable: $productValidationResult"
    }

    private object TimeoutErrorLog : Function0<Any> {
        override fun invoke() = "TimeOut or Connection error during purchase. Try to check if the purchase went through in the ticketshop"
    }

    private object PurchaseFoundInOrderListLog : Function0<Any> {
        override fun invoke() = "Purchase went through. We found it in the order list"
    }

    private object OfflineActivationStartLog : Function0<Any> {
        override fun invoke() = "Offline Activation: Starting..."
    }

    private object OfflineActivationDisabledLog : Function0<Any> {
        override fun invoke() = "Offline Activation: Disabled"
    }

    private object RequestTicketdetailsLog : Function0<Any> {
        override fun invoke() = "Requesting Ticketdetails..."
    }

    private object TicketDetailEmptyLog : Function0<Any> {
        override fun invoke() = "TicketDetail is empty - isPurchasable: false"
    }

    private object TicketdetailsResponseLog : Function0<Any> {
        override fun invoke() = "Ticketdetails has a response. Setting mainticketdetail..."
    }

    /**
     * Two spaces around the dash are part of the logged text.
     */
    private class OfflineValidityTimeLog(val validFrom: DateTime, val validUntil: DateTime) : Function0<Any> {
        override fun invoke() = "Offline Activation: Calculated ValidityTime: $validFrom  -  $validUntil"
    }

    private object TicketdetailsErrorLog : Function0<Any> {
        override fun invoke() = "Ticketdetails error!"
    }

    private object UpdateDatetimeFromTicketdetailsLog : Function0<Any> {
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private object UpdateDatetimeDuringValidationLog : Function0<Any> {
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private object ActiveChildProductLog : Function0<Any> {
        override fun invoke() = "We already have an active childproduct. Update ticketdetail and price in activechildproduct..."
    }

    private class ProductAfterValidationLog(val product: Product) : Function0<Any> {
        override fun invoke() = "Product After Validation: $product"
    }

    /**
     * A null result is interpolated as the text "null" rather than skipped.
     */
    private class SubscriptionContractEndLog(val result: DateTime?) : Function0<Any> {
        override fun invoke() = "getSubscriptionContractEnd Result: $result"
    }

    /**
     * Only the entry key is logged; its Int value is not part of the message.
     */
    private class NoMatchingProductLog(val productRight: MutableMap.MutableEntry<String, Int>) : Function0<Any> {
        override fun invoke() = "adjustMultiUnitShoppingCartItems: No Matching product for ${productRight.key}"
    }

    private object UpdateDatetimeRetryLog : Function0<Any> {
        override fun invoke() = "Try to update datetime from ticketdetails..."
    }

    private class TicketClassLog(val ticketClass: String?) : Function0<Any> {
        override fun invoke() = "for ticketclass: $ticketClass"
    }

    private class TicketClassSecondLog(val ticketClass: String?) : Function0<Any> {
        override fun invoke() = "for ticketclass: $ticketClass"
    }

    private class TicketIdLog(val ticketClass: String?) : Function0<Any> {
        override fun invoke() = "for ticketId: $ticketClass"
    }

    private class SubscriptionInfoLog(val result: SubscriptionInfoResponse?) : Function0<Any> {
        override fun invoke() = "getSubscriptionInfo Result: $result"
    }

    /**
     * voucher.type and payload.numAdults are read inside invoke, so the text shows their values at
     * render time.
     */
    private class IgnoredAdultVoucherLog(val voucher: Voucher, val payload: CreateCiBoOrderPayload) : Function0<Any> {
        override fun invoke() = "Ignoring '${voucher.type}' because NumAdults is '${payload.numAdults}'"
    }

    /**
     * numChildren is read at render time, as for the adult voucher message.
     */
    private class IgnoredChildVoucherLog(val payload: CreateCiBoOrderPayload) : Function0<Any> {
        override fun invoke() = "Ignoring CiBoChildVoucher because NumChildren is '${payload.numChildren}'"
    }

    /**
     * numBikes is read at render time, as for the other voucher messages.
     */
    private class IgnoredBicycleVoucherLog(val payload: CreateCiBoOrderPayload) : Function0<Any> {
        override fun invoke() = "Ignoring CiBoBicycleVoucher because NumBikes is '${payload.numBikes}'"
    }

    private class InvalidVoucherTypeLog(val voucher: Voucher) : Function0<Any> {
        override fun invoke() = "Invalid voucher type '${voucher.type} for createCiBoOrder'"
    }

    private object ClearingCacheLog : Function0<Any> {
        override fun invoke() = "Clearing Cache and TicketStorage"
    }

    /**
     * The response is interpolated through its toString when invoked.
     */
    private class GuestOrderResultLog(
        val result: OrderResponse,
        ) : Function0<Any> {
        override fun invoke() = "Guest Order Result: $result"
    }

    private object PurchaseErrorLog : Function0<Any> {
        override fun invoke() = "Error during purchase process"
    }

    private object PurchaseErrorSecondLog : Function0<Any> {
        override fun invoke() = "Error during purchase process"
    }

    /**
     * The validation response is interpolated through its toString when invoked.
     */
    private class GuestOrderValidationLog(
        val result: ValidateGuestOrderResponse,
        ) : Function0<Any> {
        override fun invoke() = "Guest Order Validation result: $result"
    }

    private object GuestValidationErrorLog : Function0<Any> {
        override fun invoke() = "Error during guest order validation process"
    }
}
