/*
 * Answers the flutter_image_compress method channel for Flutter. Attaching stores the application
 * context and registers this handler. Compression calls then each get a new ThumbnailHandler,
 * which receives both the call and its result.
 */
package app.plugin

import android.content.Context
import app.imagecompress.ThumbnailHandler
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Compresses image files for the Dart side, to bytes or to a file. */
class CompressPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var channel: MethodChannel
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        channel = MethodChannel(binding.binaryMessenger, "flutter_image_compress")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removing the handler stops the channel from routing calls to this instance.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "showLog" -> {
                // The argument must be a Boolean; any other type makes the cast throw.
                showLog = call.arguments as Boolean
                result.success(1)
            }
            "compressWithFile" -> ThumbnailHandler(call, result).startCompressToBytes(context)
            "compressWithFileAndGetFile" -> ThumbnailHandler(call, result).startCompressToFile(context)
            else -> result.notImplemented()
        }
    }

    /**
     * Shared by every instance of the plugin in the process.
     */
    companion object {
        /** Whether failures are printed. */
        var showLog = false
    }
}
