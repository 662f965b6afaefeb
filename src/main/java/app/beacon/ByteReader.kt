package app.beacon

class ByteReader(val bytes: ByteArray) {

    private var position = 0

    /**
     * Each read advances the position. Reading past the end throws.
     */
    fun readUnsignedByte(): Int =
        (bytes[position++].toUByte().toInt() and 0xff)

    /**
     * Bytes 01 02 03 04 give 0x04030201. This advances 4 bytes.
     */
    fun readIntLE(): Int {
        var result: Int = readUnsignedByte()
        result = (readUnsignedByte() shl 8) or result
        result = (readUnsignedByte() shl 16) or result
        result = (readUnsignedByte() shl 24) or result
        return result
    }

    /// Shorts are signed
    fun readShortLE(): Short {
        var result: Int = readUnsignedByte()

        //read next byte
        result = (readUnsignedByte() shl 8) or result

        return result.toShort()
    }

    /// Shorts are signed
    fun readShortBE(): Short {
        // Bytes FF FE give -2.
        return ((readUnsignedByte() shl 8) or readUnsignedByte()).toShort()
    }

    /** The bytes not read yet; the position moves to the end. */
    fun readAllBytes(): ByteArray = bytes.copyOfRange(position, bytes.size).also { position = bytes.size }

    /**
     * The range is 0..65535 with no sign.
     */
    fun readUnsignedShortLE(): Int {
        var result: Int = readUnsignedByte()

        //read next byte
        result = (readUnsignedByte() shl 8) or result

        return result
    }
}
