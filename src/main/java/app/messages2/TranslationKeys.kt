/*
 * Builds translation lookup keys from enum names: Error_<code> or Error_<code>_<action> for
 * errors, and Notification_<type> for notifications.
 */
package app.messages2

import app.controller.ErrorCode
import app.controller.NotificationType

object TranslationKeys {
    fun errorKey(
            code: ErrorCode,
            checkAction: CheckAction? = null
    ) = StringBuilder().let {
        it.append("Error_")
        it.append(code.name)
        checkAction?.let { action ->
            it.append('_')
            it.append(action.name)
        }
        it.toString()
    }

    fun notificationKey(code: NotificationType) = "Notification_${code.name}"
}
