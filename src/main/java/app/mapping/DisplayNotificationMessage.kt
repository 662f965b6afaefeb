/*
 * Singleton function object returning fixed log text for the notification-display callback.
 */
package app.mapping

object DisplayNotificationMessage : () -> Any {
    override fun invoke(): Any = "onDisplayNotification(notification)"
}
