package settings

import app.device.KeyValueStore
import app.ticket.ContextHolder

/** The ticketing's preferences: the app's "belteria" store from [ContextHolder]. */
object SettingsFactory {
    fun create(): Settings = Settings(ContextHolder.context.preferences)
}

/** String settings over a [KeyValueStore]; each put is written at once. */
class Settings(private val store: KeyValueStore) {
    fun getString(key: String, default: String): String = store.get(key, default) ?: default

    fun putString(key: String, value: String) {
        store.put(key, value)
        store.commit()
    }

    fun remove(key: String) = store.remove(key)
}
