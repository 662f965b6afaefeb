/*
 * Adds each of the app's Flutter plugins to the engine, with one try block per plugin. When
 * constructing or attaching a plugin throws an Exception, the failure is logged with the plugin's
 * name and class, and the plugins after it are still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the app's plugins with the engine; FlutterActivity calls it when it configures its engine.
 */
public final class GeneratedPluginRegistrant {
    /**
     * Log tag used for every registration failure.
     */
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Only the static registerWith is meant to be used, so no instances are created.
     */
    private GeneratedPluginRegistrant() {
    }

    /**
     * Plugins are added in the order written below, and each add attaches the plugin to this
     * engine.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        try {
            // Adding CiboPlugin sets up its method and event channels through its
            // onAttachedToEngine.
            flutterEngine.getPlugins().add(new checkin.bridge.CiboPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin cibo, checkin.bridge.CiboPlugin", e);
        }
        try {
            // Adding CompressPlugin registers its flutter_image_compress method channel, the name
            // its log message uses.
            flutterEngine.getPlugins().add(new app.plugin.CompressPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin flutter_image_compress, app.plugin.CompressPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new net.belteria.navigation_plugin.NavigationPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin navigation_plugin, net.belteria.navigation_plugin.NavigationPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.paypal.PaypalMagnusPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin paypal_magnus_plugin, app.paypal.PaypalMagnusPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new pribenor.PribeNorPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin efa_push_plugin, pribenor.PribeNorPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new app.payment2.PaymentPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin payment_plugin, app.payment2.PaymentPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new ticket.plugin.TicketingPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin ticketing, ticket.plugin.TicketingPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new unnamed.WakelockPlusPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin keep-screen-on, unnamed.WakelockPlusPlugin", e);
        }
        try {
            flutterEngine.getPlugins().add(new personalization4.PersonalizationPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin belteria.personalization, personalization4.PersonalizationPlugin", e);
        }
    }
}
