package app.device

/** String preferences; puts are staged until [commit]. */
interface KeyValueStore {
    fun get(key: String, defaultValue: String? = null): String?
    fun put(key: String, value: String)
    fun remove(key: String)
    fun commit(): Boolean
}
