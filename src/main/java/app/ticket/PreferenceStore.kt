/*
 * Implements Place over a settings object from SettingsFactory and passes string reads, writes and
 * removals straight through to it.
 */
package app.ticket

import settings.SettingsFactory

class PreferenceStore : Place {
    private val prefs = SettingsFactory.create()

    override fun getString(key: String, default: String): String {
        return prefs.getString(key, default)
    }

    fun remove(key: String) {
        prefs.remove(key)
    }

    fun putString(key: String, value: String) {
        prefs.putString(key, value)
    }
}
