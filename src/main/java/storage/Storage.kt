package storage

import app.device.KeyValueStore

/**
 * A small key-value store for string values.
 */
interface Storage {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}

object StorageProvider {
    /**
     * The store over the app's preferences. personalization.http.context must be set first.
     */
    fun instance(): Storage = PreferencesStorage(personalization.http.context.preferences)
}

// Each change is committed at once, so a value put is there for the next read.
private class PreferencesStorage(private val preferences: KeyValueStore) : Storage {
    override fun get(key: String): String? = preferences.get(key, null)

    override fun put(key: String, value: String) {
        preferences.put(key, value)
        preferences.commit()
    }

    override fun remove(key: String) {
        preferences.remove(key)
        preferences.commit()
    }
}
