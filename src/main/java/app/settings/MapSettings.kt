package app.settings

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import mh.d_2

internal class MapSettings(private val map: Map<String, String>? = d_2.c()) : AbstractCoroutineContextElement(Key), ThreadContextElement<Map<String, String>?> {

    companion object Key : CoroutineContext.Key<MapSettings>

    private fun checkMap(map: Map<String, String>?) = when (map) {
        null -> d_2.b()
        else -> d_2.d(map)
    }

    /**
     * Captures the current state before applying this element's map, so restore can put it back;
     * swapping the order would return the new state instead.
     */
    override fun updateThreadContext(context: CoroutineContext): Map<String, String>? = d_2.c().also {
        checkMap(map)
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Map<String, String>?) = checkMap(oldState)
}
