package unnamed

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
