package app.ticket

import app.device.KeyValueStore

class PreferenceStore {
    /**
     * The app's "belteria" preferences, taken once per store and shared by all its reads and writes.
     */
    private val prefs: KeyValueStore = ContextHolder.context.preferences

    fun getString(key: String, default: String): String {
        return prefs.get(key, default) ?: default
    }

    fun remove(key: String) {
        prefs.remove(key)
        prefs.commit()
    }

    fun putString(key: String, value: String) {
        prefs.put(key, value)
        prefs.commit()
    }
}
