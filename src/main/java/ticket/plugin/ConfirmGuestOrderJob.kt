/*
 * Confirms a guest order by its number using two payers decoded from JSON. It then sends the
 * manager's LibResult as JSON back to Flutter on the UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.LibResult
import app.ticketing.api.Payer

internal class ConfirmGuestOrderJob(
    private val firstJson: String?,
    private val secondJson: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager,
    private val orderNumber: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()


    suspend fun execute() {
        // firstJson may itself be null, and whatever it decodes to is forwarded as is.
        val first = Payer.fromJson(firstJson)
        val second = Payer.fromJson(secondJson)

        // Only the second payer is required
        if (second == null) {
            result.success("")
            return
        }

        // The argument order differs from the field order: the second payer is passed before the
        // first.
        val t = manager.manager?.confirmGuestOrder(
            orderNumber,
            second,
            first
        )
        val activity = manager.activity
        activity?.runOnUiThread { notifyResult(result, t) }
    }

    private fun notifyResult(result: MethodChannel.Result, t: LibResult<*>?) {
        result.success(t?.toJson())
    }
}
