package app.ticket

import app.device.Cache

/** Holds the one in-memory cache that [CacheStore] reads and writes. */
object CacheRegistry {
    val cache = Cache()
}
