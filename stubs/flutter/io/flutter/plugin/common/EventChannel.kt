// Stand-in for the Flutter embedding: a named stream of events to Dart, opened by Dart's "listen" call.
package io.flutter.plugin.common

import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicReference

class EventChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
) {

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingStreamRequestHandler(it) })
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    private inner class IncomingStreamRequestHandler(private val handler: StreamHandler) :
        BinaryMessenger.BinaryMessageHandler {
        private val activeSink = AtomicReference<EventSink?>(null)

        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = codec.decodeMethodCall(message)
            when (call.method) {
                "listen" -> {
                    val sink = Sink()
                    activeSink.getAndSet(sink)?.let { handler.onCancel(null) }
                    // If onListen throws, Flutter clears the active sink again; here the new sink
                    // stays active and can still send events.
                    respond(reply) { handler.onListen(call.arguments, sink) }
                }
                "cancel" -> {
                    if (activeSink.getAndSet(null) == null) {
                        reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null))
                    } else {
                        respond(reply) { handler.onCancel(call.arguments) }
                    }
                }
                else -> reply.reply(null)
            }
        }

        private fun respond(reply: BinaryMessenger.BinaryReply, action: () -> Unit) {
            try {
                action()
                reply.reply(codec.encodeSuccessEnvelope(null))
            } catch (e: RuntimeException) {
                reply.reply(codec.encodeErrorEnvelope("error", e.message, null))
            }
        }

        /** Sends while it is the active sink; after a cancel or end of stream it stays silent. */
        private inner class Sink : EventSink {
            override fun success(event: Any?) {
                if (activeSink.get() === this) messenger.send(name, codec.encodeSuccessEnvelope(event))
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                if (activeSink.get() === this) {
                    messenger.send(name, codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                }
            }

            override fun endOfStream() {
                // Flutter's sink only marks itself ended and stays active, so a later cancel from
                // Dart still reaches onCancel; here it stops being active and that cancel gets an
                // error reply.
                if (activeSink.compareAndSet(this, null)) messenger.send(name, null)
            }
        }
    }
}
