package app.device

import kotlinx.coroutines.runBlocking
import app.logging.Logger
import app.logging.LoggerFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * put passes maxSize as the TTL in seconds, so entries added through put expire after 300 seconds
 * by default.
 */
class Cache(private val maxSize: Int = 300) {

    private val entries = mutableMapOf<String, Entry>()
    private val mutex = Mutex()

    private val logger: Logger by lazy { LoggerFactory.getLogger("net.belteria.common.util.Cache") }

    /**
     * Mutex is not reentrant: a block must not call another locked method of this class, or the
     * thread blocks forever.
     */
    private fun <T>runLocked(block: suspend CoroutineScope.() -> T) : T {
        return runBlocking {
            mutex.withLock {
                block()
            }
        }
    }

    private fun putEntry(key: String, entry: Entry) : Any? {
        return runLocked {
            try {
                entries[key] = entry
            } catch (t: Throwable) {
                logger.error(t) { "Failed to update value for '$key'" }
                // On failure the key is dropped so no earlier value for it survives.
                entries.remove(key)
            }
        }
    }

    fun clear() = runLocked {
        entries.clear()
    }

    fun <T>get (key: String) : T? {
        return runLocked {
            try {
                val entry = entries[key] ?: return@runLocked null
                // Expired entries are removed only when read here, not on a timer.
                if (!entry.isExpired()) {
                    entry.data as T
                } else {
                    logger.debug { "Removed expired cached value for '$key'." }
                    entries.remove(key)
                    null
                }
            } catch (t: Throwable) {
                // A failing entry is dropped, so the next read misses instead of failing again.
                entries.remove(key)
                logger.error(t) { "Failed to get value for '$key'" }
                null
            }
        }
    }
    fun remove ( key: String ) : Unit = runLocked {
        entries.remove(key)
    }

    fun put(key: String, value: Any) = this.putWithTtl(key, value, this.maxSize)

    private data class Entry(val data: Any, val expiresOn : DateTime) {
        constructor(data: Any, seconds: Int) : this(data, DateTime().plusSeconds(seconds))
        // An entry is still valid at the exact second it expires.
        fun isExpired() : Boolean { return (DateTime().compareTo(expiresOn) > 0) }
    }

    fun putWithTtl(key: String, value: Any, seconds: Int) : Any? {
        val entry = Entry(value, seconds)
        return this.putEntry(key, entry)
    }

    fun removeWithPrefix(prefix: String) = runLocked {
        // filter copies the keys first, so removing while iterating cannot throw
        // ConcurrentModificationException.
        entries.keys.filter { it.startsWith(prefix) }.forEach {
            entries.remove(it)
        }
    }

}
