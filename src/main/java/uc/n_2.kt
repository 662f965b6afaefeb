/*
 * Atomic state slot that lets one waiter suspend in e() until h() wakes it; a wake-up that arrives
 * first is recorded, so e() does not suspend. a claims a free slot by moving null to m_2.b(), b
 * frees it, and i swaps the state back to m_2.b() and reports whether a wake-up was pending.
 */
package uc

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resume

internal class n_2 : vc.d_2<l_2<*>>() {
    // null while free, otherwise m_2.b(), m_2.c() or the suspended continuation
    @Volatile
    private var `_state$volatile`: Any? = null

    override fun a(waiter: l_2<*>): Boolean {
        if (stateUpdater.get(this) != null) return false
        stateUpdater.set(this, m_2.b())
        return true
    }

    override fun b(waiter: l_2<*>): Array<Continuation<Unit>?> {
        stateUpdater.set(this, null)
        return vc.c_2.a
    }

    suspend fun e() {
        suspendCoroutineUninterceptedOrReturn<Unit> { uCont ->
            val cont = rc.p_2<Unit>(uCont.intercepted(), 1)
            cont.F()
            if (rc.t0_2.a() && stateUpdater.get(this) is rc.p_2<*>) throw AssertionError()
            // If the state is not m_2.b() here, h() has already moved it to m_2.c(), so the
            // continuation is resumed at once instead of waiting.
            if (!stateUpdater.compareAndSet(this, m_2.b(), cont)) {
                if (rc.t0_2.a() && stateUpdater.get(this) !== m_2.c()) throw AssertionError()
                cont.resume(Unit)
            }
            cont.z()
        }
    }

    fun h() {
        while (true) {
            val state = stateUpdater.get(this) ?: return
            if (state === m_2.c()) return
            // Retries when a CAS fails: a pending m_2.b() becomes m_2.c(), while a stored
            // continuation is swapped back to m_2.b() and resumed once.
            if (state === m_2.b()) {
                if (stateUpdater.compareAndSet(this, state, m_2.c()))
                    return
            }
            else {
                if (stateUpdater.compareAndSet(this, state, m_2.b())) {
                    val cont = state as rc.p_2<Unit>
                    cont.resume(Unit)
                    return
                }
            }
        }
    }

    fun i(): Boolean {
        val state = stateUpdater.getAndSet(this, m_2.b())!!
        if (rc.t0_2.a() && state is rc.p_2<*>) throw AssertionError()
        return state === m_2.c()
    }

    private companion object {
        private val stateUpdater =
            AtomicReferenceFieldUpdater.newUpdater(n_2::class.java, Any::class.java, "_state\$volatile")
    }
}
