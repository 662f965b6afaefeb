/*
 * Reads the notification color and small-icon resource from the application's manifest meta-data,
 * falling back to defaults.
 */
package app.notifications

import android.content.Context
import android.content.pm.PackageManager
import app.controller.NotificationDefaults

object AppMetadata {
    private fun getMetaData(context: Context) =
        context.packageManager.getApplicationInfo(context.packageName,
                PackageManager.GET_META_DATA).metaData

    fun getNotificationColor(context: Context): Int {
        // A missing meta-data bundle or a missing key both give color 0.
        return getMetaData(context)?.getInt("net.belteria.cibo.notification.color", 0) ?: 0
    }

    fun getNotificationSmallIcon(context: Context): Int {
        // Falls back to NotificationDefaults.SMALL_ICON both when the bundle is null and when the
        // key is absent.
        return getMetaData(context)?.getInt("net.belteria.cibo.notification.smallIcon", NotificationDefaults.SMALL_ICON)
                ?: NotificationDefaults.SMALL_ICON

    }
}
