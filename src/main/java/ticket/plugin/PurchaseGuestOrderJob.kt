/*
 * Buys a product decoded from JSON as a guest order, after turning two integer codes into the
 * payment method and the pay method. It then replies to Flutter with the manager's LibResult as
 * JSON on the UI thread, and the optional reference is forwarded unchanged.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.LibResult
import ticketing.Product
import ticketing.shop.PayMethod
import app.ticketing.api.PaymentMethod

/**
 * paymentMethodId and payMethodId are separate codes: the first maps through
 * PaymentMethod.findByOrdinal, the second through PayMethod.findByOrdinal.
 */
internal class PurchaseGuestOrderJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager,
    private val paymentMethodId: Int,
    private val payMethodId: Int,
    private val reference: String?
) : suspend (CoroutineScope) -> Unit {
     /**
      * The scope is unused; the job is run as a plain suspend block.
      */
     override suspend fun invoke(scope: CoroutineScope) = execute()

     suspend fun execute() {
        val product = Product.fromJson(id)
        // If the product cannot be parsed, the call is answered with an empty string and no
        // purchase is attempted.
        if (product == null) {
            result.success("")
            return
        }

        // The methods are only resolved when a manager is present
        val t = manager.manager?.purchaseGuestOrder(
            product,
            PaymentMethod.findByOrdinal(paymentMethodId),
            PayMethod.findByOrdinal(payMethodId),
            reference
        )

        // The Flutter result is answered on the UI thread only after the manager call has
        // returned, so t already holds the purchase outcome.
        val activity = manager.activity
        activity?.runOnUiThread { notifyResult(result, t) }
    }

    private fun notifyResult(result: MethodChannel.Result, t: LibResult<*>?) {
        result.success(t?.toJson())
    }
}
