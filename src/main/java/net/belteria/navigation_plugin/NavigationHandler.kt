/*
 * Bridges the Flutter plugin to NavigationService. If no service is bound yet, it starts one with
 * the journey, or the recording path, stored in intent extras and binds to it. Once bound, it
 * calls the service directly. The ServiceConnection stores the service instance and registers this
 * object as its listener. Each navigation callback is then turned into a string by
 * NavigationMessages and pushed to the Flutter event sink. setMainActivity must be called before
 * either start method, because the intents, asset reads and binding all go through that activity.
 */
package net.belteria.navigation_plugin

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import io.flutter.plugin.common.EventChannel
import app.device.JsonProvider
import kotlinx.serialization.encodeToString
import model.Journey
import navigation.Action.ActionType
import navigation.NavigationFactory
import navigation.NavigationManager.Configuration
import navigation.NavigationManager.NavigationListener
import navigation.StateChange
import java.io.BufferedReader
import java.io.InputStreamReader

/**
 * Handles the actual functionality of the plugin.
 */
internal class NavigationHandler : NavigationListener {
    /**
     * Activity used to build intents, start and bind the service and open assets; the start
     * methods dereference it with !!, so calling them while this is null throws.
     */
    private var mainActivity: Activity? = null
    private var pendingActivity: Activity? = null
    /**
     * Destination for every listener callback; while it is null, sendEvent drops events without
     * error.
     */
    private var eventSink: EventChannel.EventSink? = null


    private fun sendEvent(data: String) {
        eventSink?.success(data)
    }

    fun startNavigation(
        journey: Journey,
        configuration: Configuration,
    ) {

        // A bound service receives the new journey directly. Otherwise the journey and
        // configuration travel as JSON in the intent, because there is no service instance to call
        // yet.
        if (bound) {
            service?.startJourney(journey, configuration)
        } else {
            val intent = Intent(mainActivity, NavigationService::class.java).apply {
                putExtra("START_NAVIGATION", "")
                putExtra("ACTIVITY_CLASS_NAME", mainActivity!!::class.java.name)
                putExtra(
                    "JOURNEY",
                    JsonProvider.getJson().encodeToString(journey)
                )
                putExtra(
                    "CONFIGURATION",
                    JsonProvider.getJson().encodeToString(configuration)
                )
            }
            // From API 26 (O) the service is launched with startForegroundService; earlier
            // versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainActivity?.startForegroundService(intent)
            } else {
                mainActivity?.startService(intent)
            }

            // BIND_AUTO_CREATE leads to onServiceConnected later, which sets bound and service;
            // until then service is null, so calls such as performAction or recalculate do
            // nothing.
            mainActivity?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun startNavigationPlayback(recordPath: String, configuration: Configuration) {

        if (bound) {
            // When bound, the whole asset is read here as UTF-8 text and parsed before being
            // handed over. When unbound, only the path is passed and the service does the reading.
            val inputStream =
                mainActivity!!.assets.open(recordPath)
            val inputStreamReader = InputStreamReader(inputStream, Charsets.UTF_8)
            val data = BufferedReader(inputStreamReader).readText()

            inputStreamReader.close()
            inputStream.close()
            service?.startFromRecord(
                NavigationMessages.parseRecord(data),
                configuration
            )
        } else {
            val intent = Intent(mainActivity, NavigationService::class.java).apply {
                putExtra("START_NAVIGATION_PLAYBACK", "")
                putExtra("ACTIVITY_CLASS_NAME", mainActivity!!::class.java.name)
                putExtra("RECORD_PATH", recordPath)
                putExtra(
                    "CONFIGURATION",
                    JsonProvider.getJson().encodeToString(configuration)
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mainActivity?.startForegroundService(intent)
            } else {
                mainActivity?.startService(intent)
            }
            mainActivity?.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun stopNavigation() {
        service?.stopTracking()
        stopService()
    }

    fun stopService() {
        // Unbinding comes first, and bound is cleared so that a second call does not unbind again.
        // service is then nulled, so every later service call becomes a no-op.
        if (bound) {
            mainActivity?.unbindService(connection)
            bound = false
        }
        service?.let {
            it.stopService()
            service = null
        }
    }

    private var bound: Boolean = false
    private var service: NavigationService? = null

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private val connection = object : ServiceConnection {

        // Storing the instance and registering this handler as listener is what routes service
        // callbacks into sendEvent and sets bound for the direct-call paths above.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to NavigationService: cast the IBinder and get the service instance.
            val localBinder = service as NavigationService.LocalBinder
            this@NavigationHandler.service = localBinder.getService()
            this@NavigationHandler.service?.setListener(this@NavigationHandler)
            bound = true
        }

        // Only the listener and the flag are cleared; the service reference stays until
        // stopService nulls it.
        override fun onServiceDisconnected(arg0: ComponentName) {
            this@NavigationHandler.service?.clearListener()
            bound = false
        }
    }

    fun performAction(value: ActionType) {
        service?.performAction(value)
    }

    fun setEventSink(eventSink: EventChannel.EventSink?) {
        this.eventSink = eventSink
    }

    /**
     * When the service ends navigation itself, the binding is torn down first and then Flutter is
     * told with a stop message.
     */
    override fun onStopNavigation() {
        stopService()
        sendEvent(NavigationMessages.stopMessage())
    }

    /**
     * Each listener callback serializes its arguments through NavigationMessages and forwards the
     * resulting string unchanged to the event sink.
     */
    override fun onLocationUpdate(latitude: Double, longitude: Double, stateChange: Int) {
        sendEvent(NavigationMessages.locationMessage(latitude, longitude, stateChange))
    }

    override fun onRouteUpdate(currentDest: String?, serviceList: List<String>) {
        sendEvent(NavigationMessages.vehicleInfoMessage(currentDest, serviceList))
    }

    override fun onResult(change: StateChange) {
        sendEvent(NavigationMessages.stateChangeMessage(change))
    }

    override fun onProgress(index: Int, journeyIndex: Int) {
        sendEvent(
            NavigationMessages.vehicleInfoResponseMessage(
                index,
                journeyIndex
            )
        )
    }


    fun setMainActivity(mainActivity: Activity?) {
        this.mainActivity = mainActivity
    }

    fun setActivity(activity: Activity?) {
        this.pendingActivity = activity
    }

    fun getNavigationActions() = service?.getActions()

    fun recalculate(lat: Double, lon: Double) {
        service?.updateLocation(lat, lon)
    }

    /**
     * With no activity or application context this yields an empty list rather than null.
     */
    fun getLogfilePaths() =
        if (mainActivity?.applicationContext != null) NavigationFactory.getProviderNames(
            mainActivity!!.applicationContext
        )
        else emptyList()

    fun setLoggingEnabled(boolean: Boolean) {
        NavigationFactory.setDebugLogging(boolean)
    }
}
