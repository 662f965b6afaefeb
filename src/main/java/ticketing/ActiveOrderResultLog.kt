/*
 * Builds, only when invoked, a log message with the cart update result from an active-order check.
 */
package ticketing

import shop.provider.CartUpdateResult

internal class ActiveOrderResultLog(private val result: CartUpdateResult) : () -> String {

    override fun invoke() = "List Orders result for isActiveOrder: $result"
}
