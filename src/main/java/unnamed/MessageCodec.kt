package unnamed

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Codec that writes the message classes as lists behind their own type bytes (128 and 129).
 */
private object MessageCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Byte is signed, so the tag 128 written below reads back as -128, and 129 as -127.
    return when (type) {

      (-128).toByte() -> {
         // A payload that is not a list decodes to null.
         return (readValue(buffer) as? List<Any>)?.let {
           IsEnabledMessage.fromList(it)
         }
      }
      (-127).toByte() -> {
         return (readValue(buffer) as? List<Any>)?.let {
           ToggleMessage.fromList(it)
         }
      }

      else -> super.readValueOfType(type, buffer)

    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {

      is IsEnabledMessage -> {
        // The tag byte must come before the list so readValueOfType can tell the classes apart.
        stream.write(128)
        writeValue(stream, value.toList())
      }

      is ToggleMessage -> {
        stream.write(129)
        writeValue(stream, value.toList())
      }

      else -> super.writeValue(stream, value)

    }
  }
}

/** The keep-screen-on API that the Dart side calls, one message channel per method, in [MessageCodec]. */
interface WakelockPlusApi {
  fun toggle(msg: ToggleMessage)
  fun isEnabled(): IsEnabledMessage

  companion object {
    /** Installs [api] on the channels of its methods, or removes it with null. */
    fun setUp(binaryMessenger: BinaryMessenger, api: WakelockPlusApi?) {
      val prefix = "dev.flutter.pigeon.wakelock_plus_platform_interface.WakelockPlusApi"
      BasicMessageChannel<Any?>(binaryMessenger, "$prefix.toggle", MessageCodec).setMessageHandler(api?.let {
        BasicMessageChannel.MessageHandler { message, reply ->
          reply.reply(wrap { it.toggle((message as List<Any?>)[0] as ToggleMessage); null })
        }
      })
      BasicMessageChannel<Any?>(binaryMessenger, "$prefix.isEnabled", MessageCodec).setMessageHandler(api?.let {
        BasicMessageChannel.MessageHandler { _, reply -> reply.reply(wrap { it.isEnabled() }) }
      })
    }

    /** A reply is `[result]`, or `[error class, message, cause]` when the call throws. */
    private fun wrap(call: () -> Any?): List<Any?> = try {
      listOf(call())
    } catch (e: Throwable) {
      listOf(e.javaClass.simpleName, e.toString(), "Cause: ${e.cause}")
    }
  }
}
