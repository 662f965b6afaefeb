package de.zenlevia.stoagmobileapp

import io.flutter.embedding.android.d_2
import io.flutter.embedding.engine.FlutterEngine
import m9.PluginRegistry
import net.belteria.navigation_plugin.NavigationPlugin

class MainActivity : d_2() {

    private var navigationPlugin: NavigationPlugin? = null

    /**
     * Stops the plugin's service before the activity's own teardown; needs r to have run first.
     */
    override fun onDestroy() {
        navigationPlugin!!.handler!!.stopService()
        super.onDestroy()
    }

    override fun r(flutterEngine: FlutterEngine) {
        super.r(flutterEngine)
        val flutterEngineRegistry: PluginRegistry = flutterEngine.plugins
        // The new instance only supplies the class key; the plugin kept is the one the engine
        // registered.
        navigationPlugin = flutterEngineRegistry.get(NavigationPlugin().javaClass) as NavigationPlugin
    }
}
