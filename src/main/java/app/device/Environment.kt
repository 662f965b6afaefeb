/*
 * Bundles the Android context with the app's file storage and a preferences store.
 */
package app.device

import android.content.Context
import storage.file.AppStorage

class Environment(ctx: Context) {
    val context: Context = ctx
    val store = AppStorage(ctx)
    val preferences : KeyValueStore = SharedPrefsStore(ctx, "belteria")

    /**
     * Renamed on the JVM to avoid clashing with the preferences property getter.
     */
    @JvmName("preferencesStore")
    fun getPreferences(): KeyValueStore = preferences
}
