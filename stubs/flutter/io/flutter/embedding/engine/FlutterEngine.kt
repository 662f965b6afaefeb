// Stand-in for the Flutter embedding: an engine without a Dart VM. It keeps the plugins, attaches them to
// the activity, and carries messages through its DartExecutor.
package io.flutter.embedding.engine

import android.app.Activity
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.PluginRegistry
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry.NewIntentListener

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()
    private val registry = Registry(context.applicationContext)
    val plugins: PluginRegistry get() = registry

    fun attachToActivity(activity: Activity) = registry.attachToActivity(activity)

    fun detachFromActivity() = registry.detachFromActivity()

    /** Hands an intent the activity was opened with again to the plugins that listen for it. */
    fun onNewIntent(intent: Intent) = registry.onNewIntent(intent)

    /** Detaches every plugin from the activity and the engine. */
    fun destroy() {
        registry.detachFromActivity()
        registry.removeAll()
    }

    private inner class Registry(context: Context) : PluginRegistry {
        private val plugins = LinkedHashMap<Class<out FlutterPlugin>, FlutterPlugin>()
        private val binding = FlutterPlugin.FlutterPluginBinding(context, this@FlutterEngine, dartExecutor,
            object : FlutterPlugin.FlutterAssets {
                override fun getAssetFilePathBySubpath(assetSubpath: String) = "flutter_assets/$assetSubpath"
            })
        private var activityBinding: ActivityPluginBinding? = null
        private val newIntentListeners = LinkedHashSet<NewIntentListener>()

        override fun add(plugin: FlutterPlugin) {
            if (plugins.containsKey(plugin.javaClass)) return
            plugins[plugin.javaClass] = plugin
            plugin.onAttachedToEngine(binding)
            activityBinding?.let { (plugin as? ActivityAware)?.onAttachedToActivity(it) }
        }

        override fun has(pluginClass: Class<out FlutterPlugin>) = plugins.containsKey(pluginClass)

        override fun get(pluginClass: Class<out FlutterPlugin>) = plugins[pluginClass]

        override fun remove(pluginClass: Class<out FlutterPlugin>) {
            val plugin = plugins.remove(pluginClass) ?: return
            if (activityBinding != null) (plugin as? ActivityAware)?.onDetachedFromActivity()
            plugin.onDetachedFromEngine(binding)
        }

        fun removeAll() = plugins.keys.toList().forEach { remove(it) }

        fun attachToActivity(activity: Activity) {
            detachFromActivity()
            // Flutter's binding also takes listeners for activity results and permission results
            // and exposes a lifecycle; this one keeps only new-intent listeners.
            val newBinding = object : ActivityPluginBinding {
                override val activity = activity
                override fun addOnNewIntentListener(listener: NewIntentListener) { newIntentListeners += listener }
                override fun removeOnNewIntentListener(listener: NewIntentListener) { newIntentListeners -= listener }
            }
            activityBinding = newBinding
            plugins.values.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(newBinding) }
        }

        /**
         * Flutter's binding calls every new-intent listener and ignores their answers; here `any`
         * stops at the first listener that returns true, and later ones never hear the intent.
         */
        fun onNewIntent(intent: Intent) = newIntentListeners.toList().any { it.onNewIntent(intent) }

        fun detachFromActivity() {
            if (activityBinding == null) return
            activityBinding = null
            newIntentListeners.clear()
            plugins.values.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }
        }
    }
}
