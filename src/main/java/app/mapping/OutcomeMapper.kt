/*
 * Turns a check-out rule result into a check-out record stamped with the current time, carrying
 * the type code and a chosen action.
 */
package app.mapping

import app.device.DateTime
import app.velvadex.CheckOutRule
import app.tracking.Bundle2

internal fun Bundle2.CheckOutInfo.Companion.toOutcome(result: CheckOutRule.Result): Bundle2.CheckOutInfo {
    val now = DateTime()
    val type = result.checkOutType.code
    // Cancel takes priority over a forced check-out; a null notification or an unforced one falls
    // through to Assist.
    val action = when {
        result.isCancel -> Bundle2.CheckOutInfo.CheckOutAction.Cancel
        result.notification?.isForcedCheckOut == true ->
            Bundle2.CheckOutInfo.CheckOutAction.CheckOut
        else -> Bundle2.CheckOutInfo.CheckOutAction.Assist
    }
    return Bundle2.CheckOutInfo(datetime = now, checkOutType = type, action = action)
}
