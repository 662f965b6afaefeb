package pribenor

import android.app.Activity
import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import app.error.BelteriaError
import push.Controller
import push.PushSetup
import push.data.NotificationLine
import push.data.NotificationStop
import push.data.Profile

/** PribeNorPlugin */
class PribeNorPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel: MethodChannel
  /**
   * This is assigned only by "init". Any handler that reads it before then throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var pushController: Controller
  private lateinit var context: Context
  private lateinit var activity: Activity

  private val json = Json {
    // Fields in the incoming JSON that NotificationLine or NotificationStop do not declare are
    // skipped instead of failing the decode.
    ignoreUnknownKeys = true
  }

  private fun handleGetLogFilePath(result: Result) {
    GlobalScope.launch(Dispatchers.IO) {
      withContext(Dispatchers.Main) {
        // This replies with the result of PushSetup.fetchChannels using the application context.
        result.success(PushSetup.fetchChannels(context))
      }
    }
  }

  private fun handleGetProfile(result: Result) {
    runForProfile(result) {
      pushController.getProfile()
    }
  }

  private fun handleGetSubscribedLines(result: Result) {
    runForSubscribedLines(result) {
      pushController.getSubscribedLines()
    }
  }

  private fun handleGetSubscribedStops(result: Result) {
    runForSubscribedStops(result) {
      pushController.getSubscribedStops()
    }
  }

  private fun handleInit(call: MethodCall, result: Result) {
    // All three keys are required. A missing key or a wrong type throws during the cast, and no
    // reply is sent.
    val baseUrl = (call.arguments as Map<*, *>)["baseUrl"] as String
    val channel = (call.arguments as Map<*, *>)["channel"] as String
    val isDebugMode = (call.arguments as Map<*, *>)["isDebugMode"] as Boolean
    PushSetup.setTracking(isDebugMode)
    pushController = PushSetup.createClient(baseUrl, channel, context)
    result.success(null)
  }

  private fun runForProfile(
    result: Result,
    block: suspend () -> Profile?,
  ) {
    GlobalScope.launch(Dispatchers.IO) {
      withContext(Dispatchers.Main) {
        // Unlike runForResult, the block here is invoked inside the Main context, not on the IO
        // dispatcher.
        val resultProfile = block()
        result.success(resultProfile?.toJson())
      }
    }
  }

  private fun runForResult(
    result: Result,
    block: suspend () -> BelteriaError?,
  ) {
    GlobalScope.launch(Dispatchers.IO) {
      val res = block()
      // Flutter expects replies on the platform thread, so every result is posted back through
      // Dispatchers.Main. A null reply means success, and a non-null reply is the serialized
      // error.
      withContext(Dispatchers.Main) {
        result.success(res?.toJson())
      }
    }
  }

  private fun runForSubscribedLines(
    result: Result,
    block: suspend () -> Pair<BelteriaError?, List<NotificationLine>?>,
  ) {
    GlobalScope.launch(Dispatchers.IO) {
      val (error, lines) = block()
      withContext(Dispatchers.Main) {
        // Each key is present only when its value is non-null. With both null this yields "{}",
        // and an empty list yields {"second":[]}.
        val data = buildJsonObject {
          if (error != null) put("first", errorToJson(error))
          if (lines != null) put("second", json.encodeToJsonElement(lines))
        }.toString()
        result.success(data)
      }
    }
  }

  private fun runForSubscribedStops(
    result: Result,
    block: suspend () -> Pair<BelteriaError?, List<NotificationStop>?>,
  ) {
    GlobalScope.launch(Dispatchers.IO) {
      val (error, lines) = block()
      withContext(Dispatchers.Main) {
        val data = buildJsonObject {
          if (error != null) put("first", errorToJson(error))
          if (lines != null) put("second", json.encodeToJsonElement(lines))
        }.toString()
        result.success(data)
      }
    }
  }

  private fun handleSetConsoleLoggingEnabled(call: MethodCall, result: Result) {
    val isDebugMode = (call.arguments as Map<*, *>)["isDebugMode"] as Boolean
    PushSetup.setTracking(isDebugMode)
    result.success(null)
  }

  private fun handleSetPushActive(call: MethodCall, result: Result) {
    // Unlike the other setters, the argument here is a bare Boolean, not a map.
    val isActive = call.arguments as Boolean
    runForResult(result) {
      pushController.setEnabled(isActive)
    }
  }

  private fun handleSubscribeLines(call: MethodCall, result: Result) {
    val linesJson = call.arguments as String
    // Decoding runs on the calling thread before the coroutine starts, so malformed JSON throws
    // out of onMethodCall instead of being answered through result.
    val lines = this.json.decodeFromString<List<NotificationLine>>(linesJson)
    runForResult(result) {
      pushController.subscribeLines(lines)
    }
  }

  private fun handleSubscribeStops(call: MethodCall, result: Result) {
    val stopsJson = call.arguments as String
    val stops = this.json.decodeFromString<List<NotificationStop>>(stopsJson)
    runForResult(result) {
      pushController.subscribeStops(stops)
    }
  }

  private fun handleUnsubscribeLines(call: MethodCall, result: Result) {
    val linesJson = call.arguments as String
    // The payload is a JSON array of ids, for example "[12,34]".
    val lines = this.json.decodeFromString<List<Long>>(linesJson)
    runForResult(result) {
      pushController.unsubscribeLines(lines)
    }
  }

  private fun handleUnsubscribeStops(call: MethodCall, result: Result) {
    val stopsJson = call.arguments as String
    val stops = this.json.decodeFromString<List<Long>>(stopsJson)
    runForResult(result) {
      pushController.unsubscribeStops(stops)
    }
  }

  private fun handleUpdateToken(call: MethodCall, result: Result) {
    val newToken = call.arguments as String
    runForResult(result) {
      val profile = pushController.getProfile()
      // With no profile the token is registered. If it equals the stored reference, nothing is
      // sent and null reports success. Otherwise the existing registration is updated.
      when {
        profile == null -> {
          pushController.register(newToken)
        }
        profile.reference == newToken -> {
          null
        }
        else -> {
          pushController.updateToken(newToken)
        }
      }
    }
  }

  // Serializes an error as { code, tag, message } for the Dart side.
  private fun errorToJson(error: BelteriaError): JsonObject {
    return buildJsonObject {
      put("code", error.code)
      put("tag", error.tag)
      put("message", error.message)
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "efa_push_plugin")
    channel.setMethodCallHandler(this)
    // The application context outlives the activity, so it is kept for the push client and the
    // channel lookup.
    context = flutterPluginBinding.applicationContext
  }

  override fun onDetachedFromActivity() {
  }

  override fun onDetachedFromActivityForConfigChanges() {
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    // Method names must match the Dart side exactly. Any other name is answered with
    // notImplemented.
    when (call.method) {
      "getLogFilePaths" -> handleGetLogFilePath(result)
      "getSubscribedLines" -> handleGetSubscribedLines(result)
      "getSubscribedStops" -> handleGetSubscribedStops(result)
      "updateToken" -> handleUpdateToken(call, result)
      "init" -> handleInit(call, result)
      "unsubscribeLines" -> handleUnsubscribeLines(call, result)
      "unsubscribeStops" -> handleUnsubscribeStops(call, result)
      "getProfile" -> handleGetProfile(result)
      "subscribeLines" -> handleSubscribeLines(call, result)
      "subscribeStops" -> handleSubscribeStops(call, result)
      "setPushActive" -> handleSetPushActive(call, result)
      "setConsoleLoggingEnabled" -> handleSetConsoleLoggingEnabled(call, result)
      else -> result.notImplemented()
    }
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
  }
}
