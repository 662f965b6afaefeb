/*
 * A foreground Android service that owns one navigation session and relays its callbacks to a
 * single listener. onStartCommand reads the intent extras and puts the service in the foreground
 * with a notification. It then starts either a live journey through NavigationFactory or a
 * playback of a record read from the app's assets. Bound clients get the instance through
 * LocalBinder, attach a listener, and query or perform actions, inject locations or stop tracking.
 * The latest StateChange is cached so that a listener attached later receives it at once.
 */
package net.belteria.navigation_plugin

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Color
import android.os.Binder
import android.os.Build
import android.os.IBinder
import app.device.DateTime
import app.geo.Coordinate
import app.tracking.Event
import app.tracking.ParsedConfig
import java.io.BufferedReader
import model.Journey
import navigation.Action
import navigation.NavigationFactory
import navigation.NavigationManager
import navigation.PlaybackNavigation
import navigation.Record
import navigation.StateChange

class NavigationService : Service(), NavigationManager.NavigationListener {
    /**
     * Set only by the two start methods and never reset to null here, so once a session exists
     * every later start request is ignored.
     */
    private var navigator: NavigationManager? = null
    /**
     * Latest change, with its journey carried over from earlier changes; setListener replays it.
     */
    private var lastChange: StateChange? = null
    /**
     * Only one listener at a time; callbacks that arrive while it is null are dropped.
     */
    private var listener: NavigationManager.NavigationListener? = null

    inner class LocalBinder : Binder() {
        fun getService(): NavigationService = this@NavigationService
    }

    /**
     * Each callback override forwards unchanged to the current listener, if there is one.
     */
    override fun onStopNavigation() {
        listener?.onStopNavigation()
    }

    override fun onLocationUpdate(latitude: Double, longitude: Double, accuracy: Int) {
        listener?.onLocationUpdate(latitude, longitude, accuracy)
    }

    override fun onRouteUpdate(lineId: String?, serviceList: List<String>) {
        listener?.onRouteUpdate(lineId, serviceList)
    }

    override fun onResult(change: StateChange) {
        // keep the last known journey when a change carries none
        val cachedJourney = change.journey ?: lastChange?.journey
        // Example: change A carries journey J, then change B carries none. lastChange becomes B
        // with journey J, while the listener still receives B with a null journey.
        lastChange = change.copy(journey = cachedJourney)
        listener?.onResult(change)
    }

    override fun onProgress(current: Int, total: Int) {
        listener?.onProgress(current, total)
    }

    /**
     * Null when no session has been started.
     */
    fun getActions() = navigator?.getActions()

    fun performAction(value: Action.ActionType) {
        navigator?.performAction(value)
    }

    /**
     * Hands the coordinate to the navigator as a location fix, so that its recalculation rules
     * judge it like one from the device.
     */
    fun updateLocation(latitude: Double, longitude: Double) {
        // Timestamped now with accuracy 0. The event is dropped without error when there is no
        // navigator, or when the navigator does not implement ParsedConfig.Listener.
        val event = Event(
            datetime = DateTime(),
            action = Event.Action.LocationUpdate,
            location = Event.Location(wgs84 = Coordinate(latitude, longitude), accuracy = 0),
        )
        (navigator as? ParsedConfig.Listener)?.onEvent(event)
    }

    fun clearListener() {
        listener = null
    }

    fun setListener(listener: NavigationManager.NavigationListener) {
        this.listener = listener

        // The listener is assigned first, so it gets the cached change immediately and every
        // callback after it.
        lastChange?.also { change ->
            listener.onResult(change)
        }
    }

    fun startJourney(
        initialJourney: Journey,
        configuration: NavigationManager.Configuration,
    ) {
        // The first start wins; a second call with another journey does nothing.
        if (navigator == null) {
            navigator = NavigationFactory.create(configuration, this, initialJourney, applicationContext)
        }
    }

    fun startFromRecord(record: Record, configuration: NavigationManager.Configuration) {
        if (navigator == null) {
            // Playback reports to this service, so its callbacks take the same forwarding path as
            // a live session.
            navigator = PlaybackNavigation(configuration, this, record)
        }
    }

    fun stopTracking() {
        // The navigator field is kept, so a later startJourney or startFromRecord still does
        // nothing.
        navigator?.stop()
    }

    private var notificationBuilder: Notification.Builder? = null
    private var activityClassName: String? = null

    /**
     * A fixed id means repeated startForeground calls replace the same notification.
     */
    private val notificationId: Int = 122
    private val binder = LocalBinder()
    /**
     * If both extras are present, START_NAVIGATION wins because it is checked second.
     */
    private var resumeAction: String? = null

    override fun onBind(intent: Intent): IBinder = binder

    override fun onCreate() {
        super.onCreate()
    }

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // After a START_STICKY restart the intent can be null; then nothing starts, but the
        // notification is still attempted.
        val configuration = intent?.getStringExtra("CONFIGURATION")
        val journeyArg = intent?.getStringExtra("JOURNEY")
        val recordPath = intent?.getStringExtra("RECORD_PATH")

        intent?.apply {
            if (hasExtra("RESUME_NAVIGATION")) {
                resumeAction = "RESUME_NAVIGATION"
            }
            if (hasExtra("START_NAVIGATION")) {
                resumeAction = "START_NAVIGATION"
            }
            if (hasExtra("ACTIVITY_CLASS_NAME")) {
                // Kept across commands; buildNotification needs it to target the activity.
                activityClassName = getStringExtra("ACTIVITY_CLASS_NAME")
            }
        }

        // The channel must exist before a builder on API 26+ refers to its id.
        createNotificationChannel()
        val contentTitle = resources.getString(R.string.navigation_service_title)
        val contentText = resources.getString(R.string.navigation_service_title)
        val notification = buildNotification(contentTitle, contentText)

        // When buildNotification returns null, for example when no activity class name has arrived
        // yet, this command does not put the service in the foreground.
        if (notification != null) startForeground(notificationId, notification)

        // If both a journey and a record path arrive, the journey starts first and the record
        // start is then ignored.
        if (journeyArg != null && configuration != null) {
            startJourney(
                NavigationMessages.parseJourney(journeyArg),
                NavigationMessages.parseConfiguration(configuration),
            )
        }

        if (recordPath != null && configuration != null) {
            // The path is resolved inside the app's bundled assets; an IOException from a missing
            // asset is not caught here.
            val inputStream = assets.open(recordPath)
            val reader = inputStream.reader(Charsets.UTF_8)
            val recordText = BufferedReader(reader).readText()
            reader.close()
            inputStream.close()
            startFromRecord(
                NavigationMessages.parseRecord(recordText),
                NavigationMessages.parseConfiguration(configuration),
            )
        }

        return START_STICKY
    }

    private fun buildNotification(
        contentTitle: String,
        contentText: String?,
    ): Notification? {
        return try {
            // A null class name throws here and an unknown class throws in forName; the catch
            // below turns both into a null result.
            val className = activityClassName!!
            val callbackClass: Class<*> = Class.forName(className)
            val notificationIntent = Intent(this, callbackClass)
            notificationIntent.putExtra(
                "ACTIVE_CHECK_IN_CLICKED",
                "ACTIVE_CHECK_IN_CLICKED",
            )
            // MAIN with LAUNCHER makes a tap bring the app's launcher task forward.
            notificationIntent.setAction(Intent.ACTION_MAIN)
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER)

            // FLAG_IMMUTABLE exists only from API 23, so older versions use no extra flag.
            val FLAG_IMMUTABLE = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.FLAG_IMMUTABLE
            } else {
                0
            }

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds and
            // refreshes its extras.
            val intent = PendingIntent.getActivity(
                this,
                0, notificationIntent, FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

            notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification.Builder(this, NAVIGATION_CHANNEL_ID)
            } else {
                Notification.Builder(this)
            }

            notificationBuilder!!.setOngoing(true)

            // A null text leaves the content text unset.
            contentText.takeIf { it != null }?.let { text ->
                notificationBuilder!!.setContentText(text)
            }

            notificationBuilder!!
                .setContentTitle(contentTitle)
                .setContentIntent(intent)
                .setSmallIcon(R.drawable.icon)
                .build()
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
    }

    private fun createNotificationChannel() {
        // Calling this on every start command is allowed; an existing channel with this id is not
        // recreated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val notificationChannel = NotificationChannel(
                NAVIGATION_CHANNEL_ID,
                resources.getString(R.string.navigation_service_title),
                NotificationManager.IMPORTANCE_LOW,
            )

            notificationChannel.apply {
                enableLights(true)
                lightColor = Color.RED
                enableVibration(true)
                vibrationPattern =
                    longArrayOf(100, 200, 300, 400)
            }

            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    fun stopService() {
        // Only stops the service; the navigator is not stopped here.
        stopSelf()
    }

    companion object {
        private const val NAVIGATION_CHANNEL_ID = "NavigationChannelId"
    }
}
