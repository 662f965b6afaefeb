/*
 * Deserializes one shopping cart item and hands it to the manager's processOrderItem. It then
 * answers the Flutter call with an empty string on the UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.shop.ShoppingCartItem

internal class RemoveItemFromShoppingCartJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) = execute()


    suspend fun execute() {
        val item = ShoppingCartItem.deserialize(id)
        if (item == null) {
            result.success("")
            return
        }

        // Any return value of processOrderItem is dropped, so the reply is the same whether or not
        // a manager exists.
        manager.manager?.processOrderItem(item)
        val activity = manager.activity
        activity?.runOnUiThread { notifyEmpty(result) }
    }

    private fun notifyEmpty(result: MethodChannel.Result) {
        result.success("")
    }
}
