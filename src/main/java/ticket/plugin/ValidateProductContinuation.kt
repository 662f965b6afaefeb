package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as the coroutine body that FlutterTicketManager launches: hands the raw JSON to
 * FlutterTicketManager.validateProduct, which parses it, calls the manager and replies.
 */
internal class ValidateProductContinuation(
    private val json: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager,
    private val doRemote: Boolean,
    private val withPaymentForm: Boolean
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.validateProduct(json, doRemote, withPaymentForm, result)
}
