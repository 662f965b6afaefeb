// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks): the
// members the location stand-in and its callers use.
package com.google.android.gms.tasks

/**
 * A Task settles only once and replays its outcome to listeners added later; a token runs its
 * cancel callbacks once.
 */
fun interface OnSuccessListener<T> { fun onSuccess(result: T) }
fun interface OnFailureListener { fun onFailure(e: Exception) }

/** A result that arrives later; listeners added after it arrived are called at once. */
class Task<T> {
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val onSuccess = mutableListOf<OnSuccessListener<T>>()
    private val onFailure = mutableListOf<OnFailureListener>()

    /**
     * Listeners run at once on the calling thread, while Play services calls them on the main
     * thread.
     */
    @Suppress("UNCHECKED_CAST")
    fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply {
        if (done) { if (failure == null) listener.onSuccess(result as T) } else onSuccess += listener
    }

    fun addOnFailureListener(listener: OnFailureListener) = apply {
        if (done) failure?.let { listener.onFailure(it) } else onFailure += listener
    }

    fun succeed(value: T) {
        if (done) return
        done = true; result = value
        onSuccess.forEach { it.onSuccess(value) }
    }

    fun fail(e: Exception) {
        if (done) return
        done = true; failure = e
        onFailure.forEach { it.onFailure(e) }
    }

    companion object {
        fun <T> done(value: T) = Task<T>().apply { succeed(value) }
    }
}

class CancellationToken internal constructor() {
    private val callbacks = mutableListOf<() -> Unit>()
    var isCancellationRequested = false
        private set

    fun onCanceled(callback: () -> Unit) {
        if (isCancellationRequested) callback() else callbacks += callback
    }

    internal fun cancel() {
        if (isCancellationRequested) return
        isCancellationRequested = true
        callbacks.forEach { it() }
    }
}

class CancellationTokenSource {
    val token = CancellationToken()
    fun cancel() = token.cancel()
}
