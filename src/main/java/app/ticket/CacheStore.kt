/*
 * Wraps the shared CacheRegistry.cache in internal @PublishedApi functions so that public inline
 * functions can call them. Writing a null value through put, putWithTtl or set removes the key
 * instead of storing it, so a later get returns null, as for a missing key. Before they change the
 * cache, clear, remove and removeByPrefix log to the "Cache" logger, passing small function
 * objects that build the message text.
 */
package app.ticket

import app.logging.Logger
import app.logging.LoggerFactory

object CacheStore {

    @PublishedApi
    internal val logger: Logger = LoggerFactory.getLogger("Cache")

    /** The cached value, or null when there is none or it has expired. */
    @PublishedApi
    internal fun <T> get(key: String): T? = CacheRegistry.cache.get<T>(key)

    @PublishedApi
    internal fun put(key: String, value: Any?) {
        val cache = CacheRegistry.cache
        if (value != null) {
            cache.put(key, value)
        } else {
            cache.remove(key)
        }
    }

    @PublishedApi
    internal fun putWithTtl(key: String, value: Any?, ttl: Int) {
        val cache = CacheRegistry.cache
        if (value != null) {
            cache.putWithTtl(key, value, ttl)
        } else {
            cache.remove(key)
        }
    }

    @PublishedApi
    internal fun clear() {
        logger.log(ClearLog)
        CacheRegistry.cache.clear()
    }

    /**
     * The message is a function object, so its text is built only when invoke is called.
     */
    private object ClearLog : () -> Any {
        override fun invoke(): Any = "clear()"
    }

    @PublishedApi
    internal fun remove(key: String) {
        logger.log(RemoveLog(key))
        CacheRegistry.cache.remove(key)
    }

    private class RemoveLog(private val key: String) : () -> Any {
        override fun invoke(): Any = "remove($key)"
    }

    @PublishedApi
    internal fun removeByPrefix(prefix: String) {
        logger.log(RemoveAllLog(prefix))
        CacheRegistry.cache.removeWithPrefix(prefix)
    }

    private class RemoveAllLog(private val prefix: String) : () -> Any {
        override fun invoke(): Any = "removeAll($prefix)"
    }

    /**
     * Behaves the same as put, with the same null-removes branch.
     */
    @PublishedApi
    internal fun set(key: String, value: Any?) {
        val cache = CacheRegistry.cache
        if (value != null) {
            cache.put(key, value)
        } else {
            cache.remove(key)
        }
    }

}
