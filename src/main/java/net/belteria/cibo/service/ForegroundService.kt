package net.belteria.cibo.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.config.Configuration
import app.config.providers.CompositeConfigProvider
import app.controller.Controller
import app.controller.ControllerFactory
import app.logging.Logger
import app.logging.LoggerFactory
import notification.builder as serviceNotificationBuilder

class ForegroundService : Service() {

    private val channelId = "net.belteria.cibo.service.ForegroundService"
    /**
     * Shared by startForeground and updateServiceNotification2, so an update replaces the
     * foreground notification.
     */
    private val NOTIFICATION_ID = 61997
    private val log: Logger = LoggerFactory.getLogger("ForegroundService")

    private val binder = LocalBinder()

    var controller: Controller? = null
        private set

    /**
     * Check-in details are shown only while checked in; checkInData and ticket are then asserted
     * non-null.
     */
    private fun buildNotification(): Notification {
        val controller = this.controller

        return if (controller != null && controller.isCheckedIn()) {
            serviceNotificationBuilder.buildUserCheckedInNotification(
                this,
                controller.getTripData()!!,
                controller.getActiveTrip()!!,
                createNotificationBuilder2()
            )
        } else {
            serviceNotificationBuilder.buildNotification(this, createNotificationBuilder2())
        }
    }

    private fun createNotificationBuilder2(): Notification.Builder {
        log.debug("createNotificationBuilder()") { "" }

        val builder = Notification.Builder(this, channelId)
        builder.setCategory(Notification.CATEGORY_SERVICE)
        builder.setOngoing(true)
        return builder
    }

    private fun createNotificationChannel2() {
        log.debug("createNotificationChannel()") { "" }
        val name = "CiBo ForegroundService"
        val importance = NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(channelId, name, importance)

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Configuration will be provided by intent extras.
     */
    private fun parseConfig(intent: Intent?): Configuration {
        val url = intent?.getStringExtra("url")
        val organization = intent?.getStringExtra("organization")
        val client = intent?.getStringExtra("client")

        // Any missing extra throws; onStartCommand does not catch it, so the start fails.
        return if (url == null || organization == null || client == null) {
            log.warn { "Expected extras 'url', 'organization' and 'client'" }
            throw IllegalArgumentException("Expected extras 'url', 'organization' and 'client'")
        } else {
            CompositeConfigProvider().createConfiguration(
                organization = organization,
                client = client,
                url = url,
                commonOptions = listOf()
            )
        }
    }

    /**
     * Stops the foreground service.
     */
    public fun stopService() {
        log.debug("stop") { "" }

        // Removes the notification before stopping, then clears instance so getInstance returns
        // null.
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()

        instance = null
    }

    fun updateServiceNotification2(build: (context: Context, builder: Notification.Builder) -> Notification) {
        log.debug("updateServiceNotification()") { "" }

        val notification = build(this, createNotificationBuilder2())
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIFICATION_ID, notification)
    }

    override fun onBind(intent: Intent): IBinder {
        log.debug("onBind") { intent.toString() }

        return binder
    }

    override fun onCreate() {
        log.debug("onCreate") { "" }

        // Set on create and rebind, cleared only by stopService.
        instance = this
    }

    override fun onRebind(intent: Intent?) {
        log.debug("onRebind") { "" }

        super.onRebind(intent)
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        log.debug("onStartCommand") { "" }

        // A later start keeps the existing controller and ignores the new extras.
        if (controller != null) {
            log.debug("onStartCommand") { "controller already initialized" }
            return START_REDELIVER_INTENT
        }

        // The controller must exist before buildNotification runs, which reads its check-in state.
        val config = parseConfig(intent)
        val controller = ControllerFactory.createBaseController(config, this).also {
            this.controller = it
        }

        // The channel must exist before startForeground posts on channelId.
        createNotificationChannel2()

        val permissionGrantedCoarse = checkSelfPermission(
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val permissionGrantedFine = checkSelfPermission(
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // A failure to enter the foreground is only logged; the controller stays set and execution
        // continues.
        try {
            // The overload taking a service type exists from Q onward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // All service types declared in the manifest only when both location permissions are granted
                val serviceType = if (permissionGrantedCoarse && permissionGrantedFine) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                }

                startForeground(NOTIFICATION_ID, buildNotification(), serviceType)
            } else {
                startForeground(NOTIFICATION_ID, buildNotification())
            }
        } catch (e: Exception) {
            log.error("onStartCommand") { "$e" }
        }

        // Only a redelivered intent resumes the current trip; the service stops when resuming
        // reports false.
        if (flags == START_FLAG_REDELIVERY) {
            controller.resumeCurrentTrip {
                if (!it) stopService()
            }
        }

        // The system restarts with the last intent, which reaches the redelivery branch above.
        return START_REDELIVER_INTENT
    }

    inner class LocalBinder : Binder() {
        fun getService(): ForegroundService = this@ForegroundService
    }

    companion object {
        /**
         * Read by NotificationActionReceiver to reach the controller.
         */
        private var instance: ForegroundService? = null

        fun getInstance(): ForegroundService? {
            return instance
        }
    }
}
