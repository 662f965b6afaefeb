/*
 * Reads little-endian integers and strings from a byte array in order, and every read advances one
 * shared cursor.
 */
package gis.provider.source

internal class ByteReader(private val bytes: ByteArray) {
    private var position = 0

    fun readUnsignedByte(): Int = bytes[position++].toUByte().toInt()
    fun readUByte(): Int = readUnsignedByte()
    fun hasRemaining(): Boolean = position < bytes.size

    /**
     * For bytes 01 02 00 00 this gives 1 or (2 shl 8) = 513, and the fourth byte fills the sign
     * bit.
     */
    fun readInt(): Int =
        readUnsignedByte() or
                (readUnsignedByte() shl 8) or
                (readUnsignedByte() shl 16) or
                (readUnsignedByte() shl 24)

    fun readShort(): Short =
        (readUnsignedByte() or (readUnsignedByte() shl 8)).toShort()

    fun readString(length: Int): String = runCatching {
        String(
            bytes.slice(position until position + length)
                .takeWhile { it.toInt() != 0 }
                .toByteArray()
        )
    }.getOrDefault("").also {
        // Out-of-range slices yield the empty string, and the cursor still moves by length.
        position += length
    }

    fun readString(): String = readLengthPrefixedString()

    fun readLengthPrefixedString(): String =
        readString(readUnsignedByte())
}
