// Stand-in for the Flutter embedding: method calls and their reply envelopes, on the standard codec.
package io.flutter.plugin.common

import java.nio.ByteBuffer

class StandardMethodCodec(private val messageCodec: StandardMessageCodec = StandardMessageCodec.INSTANCE) {

    fun encodeMethodCall(call: MethodCall): ByteBuffer? = messageCodec.encodeMessage(listOf(call.method, call.arguments))

    fun decodeMethodCall(message: ByteBuffer?): MethodCall {
        val parts = messageCodec.decodeMessage(message) as? List<*>
        val method = parts?.getOrNull(0) as? String ?: throw IllegalArgumentException("Method call corrupted")
        return MethodCall(method, parts.getOrNull(1))
    }

    /** A success reply is `[0, result]`. */
    fun encodeSuccessEnvelope(result: Any?): ByteBuffer? = messageCodec.encodeMessage(listOf(0, result))

    /** An error reply is `[1, code, message, details]`. */
    fun encodeErrorEnvelope(code: String, message: String?, details: Any?): ByteBuffer? =
        messageCodec.encodeMessage(listOf(1, code, message, details))

    /** Decodes an envelope into its list: `[0, result]` or `[1, code, message, details]`. */
    fun decodeEnvelope(envelope: ByteBuffer?): List<Any?> =
        messageCodec.decodeMessage(envelope) as? List<Any?> ?: throw IllegalArgumentException("Envelope corrupted")

    companion object {
        @JvmField val INSTANCE = StandardMethodCodec()
    }
}
