package notification

import android.app.Notification
import android.content.Context
import app.controller.CheckInData
import app.controller.Ticket

/** Builds the foreground service's notification, before and after the check-in. */
interface NotificationBuilder {
    fun buildNotification(context: Context, builder: Notification.Builder): Notification
    fun buildUserCheckedInNotification(context: Context, checkInData: CheckInData, ticket: Ticket, builder: Notification.Builder): Notification
}
