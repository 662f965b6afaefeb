// Stand-in for the Flutter embedding: the engine's registry of plugins.
package io.flutter.embedding.engine.plugins

interface PluginRegistry {
    fun add(plugin: FlutterPlugin)
    fun has(pluginClass: Class<out FlutterPlugin>): Boolean
    fun get(pluginClass: Class<out FlutterPlugin>): FlutterPlugin?
    fun remove(pluginClass: Class<out FlutterPlugin>)
}
