/*
 * Hosts the Flutter UI and keeps a handle to the engine's registered NavigationPlugin, fetched
 * while the engine is configured, so its handler's service can be stopped on destroy.
 */
package de.zenlevia.stoagmobileapp

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.PluginRegistry
import net.belteria.navigation_plugin.NavigationPlugin

class MainActivity : FlutterActivity() {

    private var navigationPlugin: NavigationPlugin? = null

    /**
     * Stops the plugin's service before the activity's own teardown; needs configureFlutterEngine to have run first.
     */
    override fun onDestroy() {
        navigationPlugin?.handler?.stopService()
        super.onDestroy()
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val flutterEngineRegistry: PluginRegistry = flutterEngine.plugins
        // The new instance only supplies the class key; the stored value is the instance
        // registered with this engine.
        navigationPlugin = flutterEngineRegistry.get(NavigationPlugin().javaClass) as NavigationPlugin
    }
}
