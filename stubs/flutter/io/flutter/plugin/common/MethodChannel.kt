// Stand-in for the Flutter embedding: a named channel of method calls from Dart, with one reply each.
package io.flutter.plugin.common

import android.util.Log
import java.io.PrintWriter
import java.io.StringWriter
import java.nio.ByteBuffer

class MethodChannel(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: StandardMethodCodec = StandardMethodCodec.INSTANCE,
) {

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler?.let { IncomingMethodCallHandler(it) })
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    private inner class IncomingMethodCallHandler(private val handler: MethodCallHandler) :
        BinaryMessenger.BinaryMessageHandler {
        override fun onMessage(message: ByteBuffer?, reply: BinaryMessenger.BinaryReply) {
            val call = codec.decodeMethodCall(message)
            try {
                handler.onMethodCall(call, object : Result {
                    override fun success(result: Any?) = reply.reply(codec.encodeSuccessEnvelope(result))
                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails))
                    // An empty reply tells Dart that no handler implements the method.
                    override fun notImplemented() = reply.reply(null)
                })
            } catch (e: RuntimeException) {
                // As the engine does: a handler that throws answers with an error, not a crash.
                Log.e("MethodChannel#$name", "Failed to handle method call", e)
                val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
                reply.reply(codec.encodeErrorEnvelope("error", e.message, trace))
            }
        }
    }
}
