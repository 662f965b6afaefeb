/*
 * Holds the builder that fills ongoing notifications for a running service: one for when it starts
 * and one for when the user checks in. Both methods take a caller-supplied Notification.Builder
 * and give it the same small icon, color and app-label title, differing in content text. The
 * check-in variant fills the time, date and stop name into a translated template, and attaches a
 * launch intent when the package has one. Other files can read the holder, but only this file can
 * replace it.
 */
@file:JvmName("ServiceNotificationHelper")

package notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.controller.CheckInData
import app.controller.Ticket
import app.device.DateTime
import app.device.toDateTime
import app.logging.Logger
import app.logging.LoggerFactory
import app.messages2.Messages
import app.notifications.AppMetadata
import kotlin.random.Random

/**
 * Default implementation; replacing this variable changes what every later caller that reads it
 * gets.
 */
var builder: NotificationBuilder = object : NotificationBuilder {

    private val logger: Logger = LoggerFactory.getLogger("ServiceNotificationBuilder")

    private fun applicationName(context: Context): String {
        logger.info { "applicationName()" }
        val applicationInfo = context.applicationInfo
        // A labelRes of 0 means the label is not a string resource, so the literal label is used
        // instead.
        if (applicationInfo.labelRes == 0)
            return applicationInfo.nonLocalizedLabel.toString()
        return context.getString(applicationInfo.labelRes)
    }

    // Returns null when the package manager reports no launch intent, and the caller then attaches
    // no content intent.
    private fun launchIntent(context: Context): PendingIntent? {
        logger.info { "launchIntent()" }
        val applicationInfo = context.applicationInfo
        val intent: Intent = context.packageManager
            .getLaunchIntentForPackage(applicationInfo.packageName)
            ?: return null

        // Immutable pending intent that replaces the extras of an existing one
        val flags =
            PendingIntent.FLAG_UPDATE_CURRENT or
                    PendingIntent.FLAG_IMMUTABLE
        // A random request code means a call usually creates a new PendingIntent rather than
        // matching one made earlier for the same intent.
        return PendingIntent.getActivity(
            context,
            Random.Default.nextInt(),
            intent,
            flags
        )
    }

    // The caller's builder is changed in place, and the notification it builds is returned.
    override fun buildNotification(
        context: Context,
        builder: Notification.Builder
    ): Notification {
        logger.info { "buildServiceStartedNotification()" }
        return builder
            .setOngoing(true)
            .setSmallIcon(
                AppMetadata.getNotificationSmallIcon(context)
            )
            .setColor(
                AppMetadata.getNotificationColor(context)
            )
            .setContentTitle(
                applicationName(context)
            )
            .setContentText(
                Messages.translate(key = "Notification.Service.Started")
            )
            .build()
    }

    // Replaces the -time-, -date- and -from- placeholders in the translated text with the time as
    // HH:mm, the date as dd.MM.yyyy and the stop's name; if the translation is null, the content
    // text is null.
    override fun buildUserCheckedInNotification(
        context: Context,
        checkInData: CheckInData,
        ticket: Ticket,
        builder: Notification.Builder
    ): Notification {
        logger.info { "buildUserCheckedInNotification()" }
        // If the ticket date does not convert, a default DateTime() is formatted instead.
        val date = ticket.date.toDateTime() ?: DateTime()
        builder
            .setOngoing(true)
            .setSmallIcon(
                AppMetadata.getNotificationSmallIcon(context)
            )
            .setColor(
                AppMetadata.getNotificationColor(context)
            )
            .setContentTitle(
                applicationName(context)
            )
            .setContentText(
                (Messages.translate(key = "Notification.Service.CheckedIn")
                    ?.replace(oldValue = "-time-", newValue = date.format("HH:mm"))
                    ?.replace(oldValue = "-date-", newValue = date.format("dd.MM.yyyy"))
                    ?.replace(oldValue = "-from-", newValue = checkInData.stop.name))
            )
        // The content intent is set only when a launch intent exists; otherwise the notification
        // is built without one.
        launchIntent(context)?.let { builder.setContentIntent(it) }
        return builder.build()
    }
}
    /**
     * The setter is private to this file, so other files can read the builder but not replace it.
     */
    private set
