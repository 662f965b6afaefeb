/*
 * Answers one Flutter method call, getPairingID, over a method channel. onAttachedToEngine sets
 * both the channel and the application context, so onMethodCall depends on it having run first; on
 * detach only the handler is removed. For getPairingID the plugin reads the app's own version name
 * from the package manager and returns the value of a_2.v().C, called with the context,
 * b_2.UNKNOWN, that version and an empty map. Any other method name is answered with
 * notImplemented.
 */
package app.paypal

import android.content.Context
import android.content.pm.PackageManager
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import k8.a_2
import k8.b_2

class PaypalMagnusPlugin: FlutterPlugin, MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private lateinit var channel : MethodChannel
    /**
     * Application context, not an activity, so it does not hold on to a screen.
     */
    private lateinit var context: Context

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "paypal_magnus_plugin")
        channel.setMethodCallHandler(this)
        this.context = flutterPluginBinding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not found, and this method
     * does not catch it.
     */
    @Throws(PackageManager.NameNotFoundException::class)
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getPairingID") {
            val packageManager: PackageManager = context.getPackageManager()
            // Flag 0 asks for no optional details; only versionName is read.
            val packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0)
            // versionName may be null, and it is passed on unchanged.
            val appVersion = packageInfo.versionName

            val pairingUtils = a_2.v()
            result.success(
                pairingUtils.C(
                    context,
                    b_2.UNKNOWN,
                    appVersion,
                    emptyMap()
                )
            )
        } else {
            result.notImplemented()
        }
    }
}
