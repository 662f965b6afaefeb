// Stand-in for the Flutter embedding: the plugin contract and what the engine hands a plugin.
package io.flutter.embedding.engine.plugins

import android.content.Context
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    class FlutterPluginBinding(
        val applicationContext: Context,
        val flutterEngine: FlutterEngine,
        val binaryMessenger: BinaryMessenger,
        val flutterAssets: FlutterAssets,
    )

    interface FlutterAssets {
        /** The asset path of a file that the Dart side bundles, e.g. `flutter_assets/<subpath>`. */
        fun getAssetFilePathBySubpath(assetSubpath: String): String
    }
}
