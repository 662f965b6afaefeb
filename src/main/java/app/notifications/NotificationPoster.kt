/*
 * Routes a Notification2 either to in-app delegates or to a system notification. The constructor
 * registers the channel that every system notification here uses. When the process is foreground
 * or visible and the call is not forced, postNotification hands the notification to each
 * Controller.Delegate. Otherwise it builds a notification whose tap opens the launcher activity
 * and whose action buttons broadcast to NotificationActionReceiver, each carrying the notification
 * as JSON. Two counters persist across calls: requestCode keeps PendingIntents apart, and nextId
 * numbers posted notifications.
 */
package app.notifications

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import app.controller.Controller
import app.controller.Notification2
import app.device.Environment
import net.belteria.cibo.notifications.NotificationActionReceiver

class NotificationPoster(context: Environment,
                         private val delegates: Iterable<Controller.Delegate>
) {
    private val channelId = "net.belteria.cibo.notifications"
    private val channelName = "CiBo Notifications"

    /**
     * Used as the id passed to notify and as MESSAGE_ID on action intents; rises by one after each
     * system post.
     */
    private var nextId = 0
    /**
     * Bumped before each PendingIntent is made, so no two share a request code; PendingIntent
     * matching ignores extras, so an equal code and equal intent would hand back the earlier
     * PendingIntent with its old JSON.
     */
    private var requestCode = 0

    private val notificationManager: NotificationManager
    private val context = context.context

    init {
        notificationManager = context.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val notificationChannel = NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT
        )

        // Creating a channel whose id already exists does not add a second channel.
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun getAppLabel(context: Context): String {
        val labelRes = context.applicationInfo.labelRes
        // A label resource of 0 means there is no resource, so the literal label from the
        // application info is used.
        return if (labelRes == 0) {
            context.applicationInfo.nonLocalizedLabel.toString()
        } else {
            context.getString(labelRes)
        }
    }

    private fun isAppInForeground(): Boolean {
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // Fills appProcessInfo with this process's state; both foreground and visible importance
        // count as being in the app.
        ActivityManager.getMyMemoryState(appProcessInfo)
        return appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
    }

    fun postNotification(
            notification: Notification2,
            forced: Boolean = false
    ) {
        // forced skips the foreground check, so the notification always goes to the system.
        if (!forced && isAppInForeground()) {
            for (delegate in delegates) {
                delegate.onDisplayNotification(notification);
            }
        } else {
            val ctx = context
            val applicationInfo = ctx.applicationInfo
            val packageManager = ctx.getPackageManager()
            val packageName = applicationInfo.packageName
            requestCode++

            val launcherIntent = packageManager.getLaunchIntentForPackage(packageName)!!
            val componentName: ComponentName = launcherIntent.component!!
            // Throws if the launcher activity's class cannot be loaded.
            val packageClassName = Class.forName(componentName.className)

            val intent = Intent(context, packageClassName).apply {
                putExtra("IS_CIBO_NOTIFICATION", true)
                putExtra("NOTIFICATION", notification.toJson())
            }

            val pendingIntent = PendingIntent.getActivity(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
            )

            val notificationBuilder = NotificationCompat.Builder(context, channelId)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true)
                    .setContentTitle(getAppLabel(context))
                    .setContentText(notification.text)
                    .setStyle(NotificationCompat.BigTextStyle()
                            .bigText(notification.text))
                    .setSmallIcon(AppMetadata.getNotificationSmallIcon(context))
                    .setColor(AppMetadata.getNotificationColor(context))
                    .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)


            // A null action list posts the notification with no buttons. Example: starting from
            // requestCode 0 with two actions, the tap intent gets code 1 and the actions get 2 and
            // 3.
            for (action in notification.actions ?: emptyList()) {
                requestCode++
                val actionIntent = Intent(context, NotificationActionReceiver::class.java)
                actionIntent.putExtra("NOTIFICATION", notification.toJson())
                actionIntent.putExtra("ACTION", action.toJson())
                actionIntent.putExtra("CODE", action.code)
                // nextId still equals the id this notification will receive, because it only rises
                // after notify.
                actionIntent.putExtra("MESSAGE_ID", nextId)

                val actionPendingIntent = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        actionIntent,
                        PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE
                )

                notificationBuilder.addAction(
                        context.applicationInfo.icon,
                        action.title,
                        actionPendingIntent
                )
            }

            notificationManager.notify(nextId, notificationBuilder.build())
            nextId++
        }
    }

    suspend fun isAvailable(): Boolean = true
}
