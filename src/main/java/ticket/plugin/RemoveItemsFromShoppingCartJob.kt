/*
 * Deserializes a list of shopping cart items and passes it to the manager's processOrderItems. It
 * then answers Flutter with an empty string on the UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.shop.ShoppingCartItem

internal class RemoveItemsFromShoppingCartJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()


    suspend fun execute() {
        val items = ShoppingCartItem.deserializeList(id)
        // Only a null list takes this early exit; an empty list still reaches processOrderItems.
        if (items == null) {
            result.success("")
            return
        }

        manager.manager?.processOrderItems(items)
        val activity = manager.activity
        // The reply carries no data from the manager, so Flutter gets the same empty string as on
        // a parse failure.
        activity?.runOnUiThread { notifyEmpty(result) }
    }

    private fun notifyEmpty(result: MethodChannel.Result) {
        result.success("")
    }
}
