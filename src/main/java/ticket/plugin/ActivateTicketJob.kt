/*
 * Activates a purchased ticket decoded from JSON and answers the Flutter call with the manager's
 * LibResult as JSON. The reply is posted to the activity's UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.LibResult
import ticketing.shop.PurchasedMyTicket

internal class ActivateTicketJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        val ticket = PurchasedMyTicket.fromJson(id)
        // Input that cannot be parsed is answered at once with an empty string, and the manager is
        // never called.
        if(ticket == null) {
            result.success("")
            return
        }

        // t is null when no manager is set, so Flutter then receives null.
        val t = manager.manager?.activateTicket(ticket)
        val activity = manager.activity
        activity?.runOnUiThread{ notifyResult(result, t) }
    }

    private fun notifyResult(
        result: MethodChannel.Result,
        t: LibResult<*>?) {
        result.success(t?.toJson())
    }
}
