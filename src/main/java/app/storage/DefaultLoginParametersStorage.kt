/*
 * Stores one LoginParameters value as a JSON string under a fixed PreferenceStore key, and each
 * save replaces it. load decodes it on every call and returns null when the stored string is
 * empty, so after clear the next load returns null.
 */
package app.storage

import app.ticket.PreferenceStore
import kotlinx.serialization.encodeToString
import ticketing.data.LoginParameters
import ticketing.JsonConfigs

class DefaultLoginParametersStorage : LocalDataSource {

    private val storage = PreferenceStore()
    private val storageKey = "loginParametersStorageKey"

    override fun clear() {
        storage.remove(storageKey)
    }

    override fun save(loginParameters: LoginParameters) {
        val json = JsonConfigs.capitalizedJson.run { encodeToString(loginParameters) }
        storage.putString(storageKey, json)
    }

    override fun load(): LoginParameters? {
        return storage.getString(storageKey, "").takeIf { it.isNotEmpty() }?.let {
            JsonConfigs.capitalizedJson.decodeFromString(LoginParameters.serializer(), it)
        }
    }
}
