package personalization3

import app.device.Cache

/**
 * The one cache of profile data (the user profile under "userProfile"). Entries live 300 seconds.
 */
object ProfileCache {
    private val instance = Cache()

    fun cache(): Cache = instance
}
