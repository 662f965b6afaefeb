package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as the coroutine body that FlutterTicketManager launches: hands the raw JSON to
 * FlutterTicketManager.uploadTicketEntitlement, which parses it, calls the manager and replies.
 */
internal class UploadTicketEntitlementContinuation(
    private val json: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = manager.uploadTicketEntitlement(json, result)
}
