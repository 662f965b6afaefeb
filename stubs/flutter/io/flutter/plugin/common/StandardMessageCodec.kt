// Stand-in for the Flutter embedding: the standard binary codec of channel messages (null, booleans,
// numbers, strings, byte arrays, lists and maps, each behind a type byte, little-endian).
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.allocateDirect(stream.size()).put(stream.toByteArray()).apply { rewind() }
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val buffer = message.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(buffer)
        require(!buffer.hasRemaining()) { "Message corrupted" }
        return value
    }

    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Short, is Byte -> { stream.write(INT); writeInt(stream, (value as Number).toInt()) }
            is Long -> { stream.write(LONG); writeLong(stream, value) }
            is Float, is Double -> { stream.write(DOUBLE); writeLong(stream, (value as Number).toDouble().toRawBits()) }
            is CharSequence -> { stream.write(STRING); writeBytes(stream, value.toString().toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTE_ARRAY); writeBytes(stream, value) }
            is Collection<*> -> { stream.write(LIST); writeSize(stream, value.size); value.forEach { writeValue(stream, it) } }
            is Array<*> -> writeValue(stream, value.asList())
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    /**
     * Flutter's codec also takes a BigInteger and int, long, float and double arrays, each under
     * its own type byte; here writing one throws in writeValue, and reading its type byte throws
     * below.
     */
    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        // Flutter's codec skips padding to an 8-byte boundary before a double, and writes that
        // padding when encoding; this stub neither writes nor reads alignment bytes, so its bytes
        // differ from Flutter's wherever a double falls at an unaligned offset.
        DOUBLE -> buffer.getDouble()
        STRING -> String(readBytes(buffer), Charsets.UTF_8)
        BYTE_ARRAY -> readBytes(buffer)
        LIST -> List(readSize(buffer)) { readValue(buffer) }
        MAP -> HashMap<Any?, Any?>().apply { repeat(readSize(buffer)) { put(readValue(buffer), readValue(buffer)) } }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeInt(stream: ByteArrayOutputStream, value: Int) {
        for (i in 0 until 4) stream.write(value shr (8 * i))
    }

    private fun writeLong(stream: ByteArrayOutputStream, value: Long) {
        for (i in 0 until 8) stream.write((value shr (8 * i)).toInt())
    }

    /** Sizes below 254 take one byte; 254 announces two more bytes, 255 four. */
    private fun writeSize(stream: ByteArrayOutputStream, size: Int) {
        when {
            size < 254 -> stream.write(size)
            size <= 0xffff -> { stream.write(254); stream.write(size); stream.write(size shr 8) }
            else -> { stream.write(255); writeInt(stream, size) }
        }
    }

    private fun writeBytes(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeSize(stream, bytes.size)
        stream.write(bytes, 0, bytes.size)
    }

    private fun readSize(buffer: ByteBuffer): Int = when (val first = buffer.get().toInt() and 0xff) {
        254 -> buffer.getShort().toInt() and 0xffff
        255 -> buffer.getInt()
        else -> first
    }

    private fun readBytes(buffer: ByteBuffer): ByteArray = ByteArray(readSize(buffer)).also { buffer.get(it) }

    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val DOUBLE = 6
        private const val STRING = 7
        private const val BYTE_ARRAY = 8
        private const val LIST = 12
        private const val MAP = 13
    }
}
