package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import ticketing.LibResult
import app.ticketing.api.LookUpTable

internal class ConfirmGuestOrderJob(
    private val firstJson: String,
    private val secondJson: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager,
    private val orderNumber: String
) {

    suspend fun execute() {
        val first = LookUpTable.fromJson(firstJson)
        val second = LookUpTable.fromJson(secondJson)

        // Only the second table is required
        if (second == null) {
            result.success("")
            return
        }

        // Argument order is second then first; first is null when its JSON fails to parse.
        val t = manager.getManager()?.confirmGuestOrder(
            orderNumber,
            second,
            first
        )
        val activity = manager.getActivity()
        // A missing manager replies null; a missing activity sends no reply.
        activity?.runOnUiThread { notifyResult(result, t) }
    }

    private fun notifyResult(result: MethodChannel.Result, t: LibResult?) {
        result.success(t?.toJson())
    }
}
