/*
 * Marks a product decoded from JSON as a favourite at the given timestamp. It then replies to the
 * Flutter call with the manager's LibResult as JSON on the UI thread.
 */
package ticket.plugin

import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import ticketing.LibResult
import ticketing.Product

internal class AddFavouriteProductJob(
    private val id: String,
    private val result: MethodChannel.Result,
    private val manager: FlutterTicketManager,
    private val timestamp: Long
) : suspend (CoroutineScope) -> Unit {

    /**
     * The scope argument is unused; the job only needs to be callable as a suspend block.
     */
    override suspend fun invoke(scope: CoroutineScope) = execute()


    suspend fun execute() {
        val product = Product.fromJson(id)
        if (product == null) {
            result.success("")
            return
        }

        // Without a manager t stays null, and the reply is null rather than JSON.
        val t = manager.manager?.addFavouriteProduct(product, timestamp)
        val activity = manager.activity
        activity?.runOnUiThread { notifyResult(result, t) }
    }

    private fun notifyResult(result: MethodChannel.Result, t: LibResult<*>?) {
        result.success(t?.toJson())
    }
}
