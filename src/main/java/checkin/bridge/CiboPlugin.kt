/*
 * Bridges Flutter to one CiboBridge that lives as long as the plugin. Attaching to the engine
 * routes the method channel to onMethodCall and puts the event channel's sink into
 * bridge.callback. Attaching to an activity gives the bridge that activity and registers for new
 * intents, so notification taps pass through onNewIntent to the bridge. Some methods answer their
 * result right away; others hand the result to the bridge, which answers it.
 */
package checkin.bridge

import android.content.Intent
import app.controller.Notification2
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/**
 * Connects the check-in/check-out bridge to Flutter: each method of the method channel is the
 * bridge's function of that name with the arguments named as its parameters; the bridge's events
 * go out on the event channel.
 */
class CiboPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener {
    private val methodChannelName = "belteria.cibo/methodChannel"
    private val eventChannelName = "belteria.cibo/eventChannel"

    /**
     * Created together with the plugin, so the bridge and its state outlast activity detaches and
     * reattaches.
     */
    private val bridge = CiboBridge()
    private lateinit var methodChannel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The method channel uses the DartExecutor itself as its messenger, and the event channel
        // uses its binaryMessenger; both go to the same engine.
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelName)
        methodChannel.setMethodCallHandler(this)
        EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                    // Events reach Dart only while a listener is subscribed; each new listen
                    // replaces the previous sink.
                    bridge.callback = events
                }

                override fun onCancel(arguments: Any?) {
                    // After a cancel the bridge has no sink left to send to.
                    bridge.callback = null
                }
            })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        bridge.mainActivity = binding.activity
        // Registering here lets onNewIntent see notification taps while this activity is attached.
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // After a configuration change the new activity replaces the old one on the bridge and is
        // registered for intents again.
        bridge.mainActivity = binding.activity
        binding.addOnNewIntentListener(this)
    }

    override fun onDetachedFromActivity() {}

    /** A tap on a check-in notification opens the app with the notification, which goes to Dart. */
    override fun onNewIntent(intent: Intent): Boolean {
        // An intent not marked as a check-in notification returns false, leaving it to other
        // listeners.
        if (!intent.getBooleanExtra("IS_CIBO_NOTIFICATION", false)) return false
        // A missing NOTIFICATION extra also returns false; otherwise Notification2.fromJson turns
        // the extra's string into the notification.
        val notification = intent.getStringExtra("NOTIFICATION")?.let { Notification2.fromJson(it) } ?: return false
        bridge.sendNotification(notification)
        return true
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // The cast is unchecked, so a missing or wrongly typed argument fails only where the value
        // is used.
        fun <T> arg(name: String): T = call.argument<T>(name) as T
        // Dart integers arrive as Int or Long depending on their size, so both helpers read a
        // Number and convert it; e.g. a ticketId of 5 arrives as Int and becomes 5L.
        fun long(name: String) = arg<Number>(name).toLong()
        fun int(name: String) = arg<Number>(name).toInt()

        // Methods ending in result.success(null) report completion once the bridge call returns.
        // getConnectionStatus, getSessionState, loadNearbyStops, loadOrderWindow and
        // loadTicketsById pass the result to the bridge instead.
        when (call.method) {
            "initialize" -> { bridge.initialize(arg("organization"), arg("client"), arg("url")); result.success(null) }
            "getLocations" -> result.success(bridge.getLocations())
            "getConnectionStatus" -> bridge.getConnectionStatus(result)
            "resumeSession" -> { bridge.resumeSession(arg("accessToken"), long("tokenExpiration")); result.success(null) }
            "getCurrentCheckInData" -> result.success(bridge.getCurrentCheckInData())
            "getCurrentTicket" -> result.success(bridge.getCurrentTicket())
            "parseCheckInData" -> { bridge.parseCheckInData(arg("jsonString")); result.success(null) }
            "parseCiboStop" -> { bridge.parseCiboStop(arg("ciboStopJsonString")); result.success(null) }
            "getSessionState" -> bridge.getSessionState(result)
            "loadOrderWindows" -> { bridge.loadOrderWindows(); result.success(null) }
            "resumeTrip" -> { bridge.resumeTrip(); result.success(null) }
            "loadNearbyStops" -> bridge.loadNearbyStops(result)
            "setTicketCounts" -> { bridge.setTicketCounts(int("adultTickets"), int("childTickets")); result.success(null) }
            "checkOutStop" -> result.success(bridge.checkOutStop(arg("stopJson")))
            "loadTicketDetails" -> { bridge.loadTicketDetails(long("ticketId")); result.success(null) }
            "loadTicketsInTimespan" -> { bridge.loadTicketsInTimespan(arg("from"), arg("to")); result.success(null) }
            "loadMyTickets" -> { bridge.loadMyTickets(long("orderWindowId")); result.success(null) }
            "shutdown" -> { bridge.shutdown(); result.success(null) }
            "loadOrderWindow" -> bridge.loadOrderWindow(int("orderWindowId"), result)
            "loadTicketsById" -> bridge.loadTicketsById(long("ticketId"), result)
            else -> result.notImplemented()
        }
    }
}
