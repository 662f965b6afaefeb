// Stand-in for the Flutter embedding: the engine's messenger. Platform handlers are kept per channel;
// what the platform sends goes to the Dart side that is attached (the console in stubs/console).
package io.flutter.embedding.engine.dart

import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class DartExecutor : BinaryMessenger {
    private val handlers = ConcurrentHashMap<String, BinaryMessenger.BinaryMessageHandler>()

    /** The Dart side: gets each message the platform sends, with its channel. */
    @Volatile
    var dartSide: ((channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) -> Unit)? = null

    /** Told of each exception that a platform handler didn't catch, with its channel. */
    @Volatile
    var uncaught: ((channel: String, error: Exception) -> Unit)? = null

    val binaryMessenger: BinaryMessenger get() = this

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        dartSide?.invoke(channel, message, callback) ?: callback?.reply(null)
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Delivers a message from Dart to the platform handler of [channel]; false when none is set. */
    fun dispatchMessageFromDart(channel: String, message: ByteBuffer?, reply: BinaryMessenger.BinaryReply): Boolean {
        val handler = handlers[channel] ?: return false
        try {
            handler.onMessage(message, reply)
        } catch (e: Exception) {
            // As the engine does: an exception that the handler didn't catch is logged, and the call
            // gets an empty reply.
            Log.e("DartMessenger", "Uncaught exception in binary message listener", e)
            uncaught?.invoke(channel, e)
            reply.reply(null)
        }
        return true
    }
}
