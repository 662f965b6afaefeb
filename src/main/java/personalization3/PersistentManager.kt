/*
 * Keeps one login parameters record under a fixed storage key, stored as a string made by the
 * shared Json instance and decoded again on load; clear deletes it.
 */
package personalization3

import app.logging.LoggerFactory
import personalization.api.LoginParameters
import storage.Storage
import storage.StorageProvider

internal class PersistentManager {
    private val loginParametersKey: String = "loginParametersKey"
    private val storage: Storage = StorageProvider.instance()
    private val logger = LoggerFactory.create("PersonalizationLib")

    fun clear () {
        storage.remove(loginParametersKey)
        logger.log("PersistentManager") { "Removed persistent LoginParameter" }
    }

    fun loadLoginParameters(): LoginParameters? {
        // Returns null when nothing was saved; a stored string that fails to decode makes
        // decodeFromString throw.
        val rawLoginParameters = storage.get(loginParametersKey) ?: return null
        logger.log("PersistentManager") { "Loaded serialized LoginParameter" }
        return json.decodeFromString(LoginParameters.serializer(), rawLoginParameters)
    }

    fun saveLoginParameters(loginParameters: LoginParameters?) {
        // A null argument is ignored and leaves any existing record in place.
        if (loginParameters == null) return
        val serialized = json.encodeToString(LoginParameters.serializer(), loginParameters)
        storage.put(loginParametersKey, serialized)
        logger.log("PersistentManager") { "Saved serialized LoginParameter" }
    }
}
