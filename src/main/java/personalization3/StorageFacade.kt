/*
 * Thin wrapper over the ProfileCache cache, where storing a null value removes the key instead of
 * putting it.
 */
package personalization3

object StorageFacade {

    fun clearAll() {
        ProfileCache.cache().clear()
    }

    fun removeUserProfile() {
        ProfileCache.cache().remove("userProfile")
    }

    fun putValue(key: String, value: Any?) {
        val cache = ProfileCache.cache()
        if (value == null)
            cache.remove(key)
        else
            cache.put(key, value)
    }

    fun removeValue(key: String) {
        ProfileCache.cache().remove(key)
    }
}
