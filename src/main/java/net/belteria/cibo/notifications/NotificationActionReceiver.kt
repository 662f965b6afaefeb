package net.belteria.cibo.notifications

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.controller.Notification2
import app.logging.LoggerFactory
import net.belteria.cibo.service.ForegroundService

class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        val log by lazy { LoggerFactory.getLogger("NotificationActionReceiver") }

        // A null context or intent is ignored without logging.
        if (intent != null && context != null) {
            val id = intent.getIntExtra("MESSAGE_ID", -1)

            val notification = intent.getStringExtra("NOTIFICATION")?.let { Notification2.fromJson(it) }
            val action = intent.getStringExtra("ACTION")?.let { Notification2.Action.fromJson(it) }

            if (notification != null && action != null) {
                // This is null when no service or no controller exists; the return then leaves
                // onReceive, so the notification is not cancelled.
                ForegroundService.getInstance()?.controller.apply {
                    if (this == null) {
                        log.warn { "Controller is null" }
                        return
                    } else {
                        notifyUserAction(notification.code, action.code)
                    }
                }

                // The notification is cancelled only after the action reached the controller.
                val notificationManager =
                    (context.getSystemService(Context.NOTIFICATION_SERVICE)) as android.app.NotificationManager
                notificationManager.cancel(id)
            } else {
                log.warn { "Missing values 'NOTIFICATION' and 'ACTION'" }
            }
        }
    }
}
