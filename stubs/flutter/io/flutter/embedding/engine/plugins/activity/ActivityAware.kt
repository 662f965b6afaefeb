// Stand-in for the Flutter embedding: plugins that want the activity the engine is attached to.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

interface ActivityPluginBinding {
    val activity: Activity

    /** [listener] hears of the intents the activity is opened with again (its onNewIntent). */
    fun addOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
    fun removeOnNewIntentListener(listener: PluginRegistry.NewIntentListener)
}
