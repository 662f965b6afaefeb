package net.belteria.navigation_plugin

import android.app.Activity
import android.content.Intent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import navigation.Action
import net.belteria.common.util.LocationPermissions
import net.belteria.common.util.requestNotificationPermission

/** NavigationPlugin */
class NavigationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.NewIntentListener{
    /**
     * Each start call replaces this with a new handler. All other calls go to the latest one and
     * do nothing before the first start.
     */
    internal var handler: NavigationHandler? = null
        private set

    private val methodChannelName = "belteria.navigation/methodChannel"
    private val eventChannelName = "belteria.navigation/eventChannel"

    private lateinit var methodChannel: MethodChannel
    private lateinit var activity: Activity
    /**
     * The sink is kept here so that a handler created after Dart subscribed still receives it.
     */
    private  var eventSink: EventChannel.EventSink? = null
    private lateinit var binding : FlutterPlugin.FlutterPluginBinding

    /**
     * The activity given to the handler here is only stored as pending. The service uses the one
     * passed at start.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        handler?.setActivity(activity)
    }

    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        this.activity = binding.activity
        handler?.setActivity(activity)
    }

    override fun onDetachedFromActivity() {

    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        this.binding = flutterPluginBinding
        methodChannel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, methodChannelName)
        methodChannel.setMethodCallHandler(this)
        val eventChannel = EventChannel(flutterPluginBinding.flutterEngine.dartExecutor.binaryMessenger, eventChannelName)
        eventChannel.setStreamHandler(object: EventChannel.StreamHandler{
            override fun onCancel(arguments: Any?) {
                eventSink = null
                handler?.setEventSink(null)
            }

            override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
                eventSink = events
                handler?.setEventSink(eventSink)
            }

        })
    }


    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "startNavigation" -> {
                // `activity` is lateinit, so a start call before onAttachedToActivity throws
                // UninitializedPropertyAccessException.
                handler = NavigationHandler()
                handler?.setLoggingEnabled(true)
                handler?.setMainActivity(activity)
                handler?.setEventSink(eventSink)
                val args = (call.arguments as Map<String, Any>)
                val initialJourney = args["initialJourney"] as String
                val config = args["config"] as String


                // The permission request and the start run in a coroutine, so the empty success
                // reply goes back before navigation starts.
                GlobalScope.launch{
                    LocationPermissions.requestNotificationPermission(activity)
                    handler?.startNavigation(
                        NavigationMessages.parseJourney(initialJourney),
                        NavigationMessages.parseConfiguration(config)
                    )
                }
            }

            "startNavigationPlayback" -> {
                handler = NavigationHandler()
                handler?.setLoggingEnabled(true)
                handler?.setMainActivity(activity)
                handler?.setEventSink(eventSink)

                val args = (call.arguments as Map<String, Any>)
                val path = args["recordPath"] as String
                val config = args["config"] as String
                // Maps the Dart asset path to the key that AssetManager.open accepts, which the
                // handler uses when it is already bound.
                val key: String = binding.flutterAssets.getAssetFilePathBySubpath(path)


                GlobalScope.launch{
                    LocationPermissions.requestNotificationPermission(activity)

                    handler?.startNavigationPlayback(
                        key,
                        NavigationMessages.parseConfiguration(config)
                    )
                }
            }

            "stopNavigation" -> {
                handler?.stopNavigation()

            }
            "performAction" -> {
                // valueOf throws IllegalArgumentException for any string that is not an Action.Type
                // constant name.
                handler?.performAction(Action.Type.valueOf(call.arguments as String))
            }

            "recalculateFromCoordinate" -> {
                // Both "lat" and "lon" are required; a missing one throws at `!!`.
                val args = call.arguments as Map<String, Double>
                val lat = args["lat"]!!
                val lon = args["lon"]!!
                handler?.recalculate(lat, lon)
            }

            "getNavigationActions" -> {
                // With no handler this encodes null, and the reply is the string "null".
                result.success(
                    Json.encodeToString(handler?.getNavigationActions())
                )
                return
            }

            "getLogfilePaths" -> {
                // Replies with null when no handler exists yet.
                result.success(
                    handler?.getLogfilePaths()
                )
                return
            }
            "stopService" ->{
                handler?.stopService()
            }

            else -> {
                // Unknown method names return without any reply.
                return
            }
        }
        // Every other handled method replies with an empty string, including when no handler
        // exists.
        result.success("")
    }

    override fun onNewIntent(intent: Intent): Boolean {
        return true
    }

}
