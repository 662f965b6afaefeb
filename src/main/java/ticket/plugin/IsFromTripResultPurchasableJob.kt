/*
 * Checks whether product form data decoded from JSON is purchasable from a trip result. It answers
 * the Flutter call with a Boolean on the UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.data.DefaultProductDataForm

internal class IsFromTripResultPurchasableJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is unused; invoke only delegates to execute.
     */
    override suspend fun invoke(scope: CoroutineScope) = execute()

    suspend fun execute() {
        val data = DefaultProductDataForm.fromJson(id)
        if (data == null) {
            result.success("")
            return
        }

        // This is false when no manager is set, so Flutter always gets a Boolean once parsing
        // succeeds.
        val purchasable = manager.manager?.isFromTripResultPurchasable(data) ?: false
        val activity = manager.activity
        activity?.runOnUiThread { notifyBoolean(result, purchasable) }
    }

    private fun notifyBoolean(result: MethodChannel.Result, boolean: Boolean) {
        result.success(boolean)
    }
}
