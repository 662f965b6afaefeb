/*
 * Flutter plugin that answers WakelockPlusApi calls by setting or clearing the keep-screen-on flag
 * on the current activity's window. Attaching to the engine registers this object as the handler
 * on the binary messenger, and detaching passes null to unregister it. Activity attach and detach,
 * including detach and reattach for configuration changes, keep the activity field up to date.
 */
package unnamed

import android.app.Activity
import android.view.WindowManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/** Keeps the activity's screen on while the Dart side asks for it. */
class WakelockPlusPlugin : FlutterPlugin, ActivityAware, WakelockPlusApi {
  /**
   * This is null while no activity is attached, and both API calls then throw.
   */
  private var activity: Activity? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    WakelockPlusApi.setUp(binding.binaryMessenger, this)
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    WakelockPlusApi.setUp(binding.binaryMessenger, null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    activity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() = onDetachedFromActivity()

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) = onAttachedToActivity(binding)

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun toggle(msg: ToggleMessage) {
    // Throws IllegalStateException when no activity is attached, for example between a
    // config-change detach and the reattach.
    val window = (activity ?: throw IllegalStateException("No activity")).window
    // A null enable counts as false and clears the flag.
    if (msg.enable == true) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  override fun isEnabled(): IsEnabledMessage {
    val window = (activity ?: throw IllegalStateException("No activity")).window
    // Reads the flag bit from the window's current attributes, so the result reflects the window's
    // actual state and not a value kept by toggle.
    return IsEnabledMessage(window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
  }
}
