package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import ticketing.shop.ShoppingCartItem

internal class RemoveItemFromShoppingCartJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) {

    suspend fun execute() {
        val item = ShoppingCartItem.fromJson(id)
        if (item == null) {
            result.success("")
            return
        }

        manager.getManager()?.processOrderItem(item)
        val activity = manager.getActivity()
        // The reply is an empty string whether or not a manager processed the item, matching the
        // parse-failure reply.
        activity?.runOnUiThread { notifyEmpty(result) }
    }

    private fun notifyEmpty(result: MethodChannel.Result) {
        result.success("")
    }
}
