/*
 * Carries an SLF4J MDC map into coroutines by installing the captured map whenever the coroutine
 * runs on a thread and putting the thread's previous map back when it leaves.
 */
package app.settings

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement
import org.slf4j.MDC

/**
 * The default takes a copy of the caller's MDC at construction time.
 */
internal class MapSettings(private val map: Map<String, String>? = MDC.getCopyOfContextMap()) : AbstractCoroutineContextElement(Key), ThreadContextElement<Map<String, String>?> {

    companion object Key : CoroutineContext.Key<MapSettings>

    /**
     * A null map clears the MDC rather than setting an empty one.
     */
    private fun checkMap(map: Map<String, String>?) = when (map) {
        null -> MDC.clear()
        else -> MDC.setContextMap(map)
    }

    /**
     * The thread's current map is copied before being overwritten and becomes oldState for
     * restoreThreadContext.
     */
    override fun updateThreadContext(context: CoroutineContext): Map<String, String>? = MDC.getCopyOfContextMap().also {
        checkMap(map)
    }

    override fun restoreThreadContext(context: CoroutineContext, oldState: Map<String, String>?) = checkMap(oldState)
}
