/*
 * Keeps string values in a private SharedPreferences file through one shared editor. put only
 * stages a value, which get cannot see until commit writes it synchronously. remove applies the
 * editor at once and asynchronously, and that also writes any puts staged before it.
 */
package app.device

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsStore(context: Context, name: String) : KeyValueStore {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(name, Context.MODE_PRIVATE)
    private val editor = preferences.edit()

    override fun get(key: String, defaultValue: String?): String? {
        return preferences.getString(key, defaultValue)
    }

    override fun remove(key: String) {
        editor.remove(key).apply()
    }

    override fun put(key: String, value: String) {
        editor.putString(key, value)
    }

    override fun commit(): Boolean {
        return editor.commit()
    }
}
