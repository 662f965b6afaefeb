// Stand-in for the Flutter embedding (not served by the registries; it needs a native engine):
// the binary message bus between the platform side and Dart.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface BinaryMessenger {
    /** Sends [message] to the Dart side on [channel]; [callback] gets Dart's reply. */
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun send(channel: String, message: ByteBuffer?) = send(channel, message, null)

    /** Installs (or, with null, removes) the platform handler for messages from Dart on [channel]. */
    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)

    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }
}
