package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import ticketing.shop.ShoppingCartItem

internal class RemoveItemsFromShoppingCartJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) {

    suspend fun execute() {
        val items = ShoppingCartItem.fromJsonList(id)
        if (items == null) {
            result.success("")
            return
        }

        manager.getManager()?.processOrderItems(items)
        val activity = manager.getActivity()
        // Success and parse failure both reply an empty string, so the caller cannot tell them
        // apart.
        activity?.runOnUiThread { notifyEmpty(result) }
    }

    private fun notifyEmpty(result: MethodChannel.Result) {
        result.success("")
    }
}
