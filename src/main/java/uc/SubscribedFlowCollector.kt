/*
 * Collector that forwards each emitted value to h. On subscription it runs i against a vc.i_2
 * wrapper of h, then passes the subscription on when h is itself a SubscribedFlowCollector.
 */
package uc

import kotlin.coroutines.coroutineContext

class SubscribedFlowCollector<T>(
    private val h: c_2<T>,
    private val i: suspend c_2<in T>.() -> Unit,
) : c_2<T> {

    override suspend fun emit(value: T) {
        h.emit(value)
    }

    suspend fun onSubscription() {
        val safeCollector = vc.i_2(h, coroutineContext)
        try {
            i.invoke(safeCollector)
        } catch (ex: Throwable) {
            // The wrapper is released before the exception is rethrown, just as it is after a
            // normal return.
            safeCollector.releaseIntercepted()
            throw ex
        }
        safeCollector.releaseIntercepted()

        // Forward the subscription along a chain of subscribed collectors
        val us = h
        if (us is SubscribedFlowCollector<*>) {
            us.onSubscription()
        }
    }

}
