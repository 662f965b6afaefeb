@file:JvmName("b_2")

package xc

import gc.p_2
import kotlin.coroutines.jvm.internal.a_2
import kotlin.coroutines.jvm.internal.e_2
import kotlin.coroutines.jvm.internal.h_2
import rc.b3_2
import rc.c0_2
import rc.l2_2
import rc.t0_2
import sb.s_2
import sb.t_2
import wc.h0_2
import wc.k0_2
import wc.p0_2
import xb.d_2
import yb.b_2

/**
 * Runs [block] on the current thread inside the completion's context and resumes
 * the completion with its result, unless the block suspended.
 */
@Suppress("UNCHECKED_CAST")
fun <R, T> a(block: p_2<R, d_2<T>, Any?>, receiver: R, completion: d_2<T>) {
    val actual = h_2.a(completion)
    val result = try {
        val context = completion.context
        // The value from p0_2.c is kept so it can be put back once the block returns or throws.
        val oldValue = p0_2.c(context, null)
        try {
            if (block !is a_2) {
                b_2.d(block, receiver, actual)
            } else {
                (block as p_2<R, d_2<T>, Any?>).invoke(receiver, actual)
            }
        } finally {
            // Restoring in finally brings back the earlier value even when the block throws.
            p0_2.a(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw, including one from reading the context, resumes the completion with a failure
        // instead of reaching the caller.
        actual.resumeWith(s_2.b(t_2.a(e)))
        return
    }
    // On the suspension marker nothing is resumed here.
    if (result === b_2.f()) {
        return
    }
    actual.resumeWith(s_2.b(result))
}

/**
 * Runs [block] on the current thread for [coroutine] and returns its final state,
 * or the suspension marker when the coroutine has not completed yet.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> b(coroutine: h0_2<T>, receiver: R, block: p_2<R, d_2<T>, Any?>): Any? {
    val result: Any? = try {
        if (block !is a_2) {
            b_2.d(block, receiver, coroutine)
        } else {
            (block as p_2<R, d_2<T>, Any?>).invoke(receiver, coroutine)
        }
    } catch (e: Throwable) {
        // A throw is wrapped in c0_2 so it goes through D0 like any other result.
        c0_2(e)
    }
    if (result !== b_2.f()) {
        val state = coroutine.D0(result)
        // l2_2.b means the coroutine has not completed, so the marker is returned.
        if (state !== l2_2.b) {
            if (state is c0_2) {
                val cause = state.a
                val uCont = coroutine.k
                throw if (t0_2.d() && uCont is e_2) k0_2.a(cause, uCont) else cause
            }
            return l2_2.h(state)
        }
    }
    return b_2.f()
}

/**
 * Like [b], but a timeout raised by [coroutine] itself does not propagate: the block's own
 * result is returned instead, unless the block itself failed.
 */
@Suppress("UNCHECKED_CAST")
fun <T, R> c(coroutine: h0_2<T>, receiver: R, block: p_2<R, d_2<T>, Any?>): Any? {
    var result: Any? = try {
        if (block !is a_2) {
            b_2.d(block, receiver, coroutine)
        } else {
            (block as p_2<R, d_2<T>, Any?>).invoke(receiver, coroutine)
        }
    } catch (e: Throwable) {
        c0_2(e)
    }
    if (result !== b_2.f()) {
        val state = coroutine.D0(result)
        if (state !== l2_2.b) {
            if (state is c0_2) {
                val cause = state.a
                // Only a b3_2 whose h is this coroutine is swallowed; any other cause is thrown.
                if (cause !is b3_2 || cause.h !== coroutine) {
                    val uCont = coroutine.k
                    throw if (t0_2.d() && uCont is e_2) k0_2.a(cause, uCont) else cause
                }
                // Even then, a block that threw has its own cause thrown instead of the swallowed
                // one.
                if (result is c0_2) {
                    val blockCause = result.a
                    val uCont = coroutine.k
                    throw if (t0_2.d() && uCont is e_2) k0_2.a(blockCause, uCont) else blockCause
                }
            } else {
                result = l2_2.h(state)
            }
            return result
        }
    }
    return b_2.f()
}
