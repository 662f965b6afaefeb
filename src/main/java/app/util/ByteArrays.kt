package app.util

/** The bytes as upper-case hex digits, e.g. [0x0A, 0xFF] gives "0AFF". */
fun ByteArray.toHex(): String = joinToString("") { "%02X".format(it.toInt() and 0xff) }

/** Little-endian Int at [offset], like the GIS ByteReader: 01 02 00 00 gives 513. */
fun ByteArray.readInt(offset: Int): Int =
    (this[offset].toInt() and 0xff) or
        ((this[offset + 1].toInt() and 0xff) shl 8) or
        ((this[offset + 2].toInt() and 0xff) shl 16) or
        ((this[offset + 3].toInt() and 0xff) shl 24)

/** Little-endian signed Short at [offset]. */
fun ByteArray.readShort(offset: Int): Short =
    ((this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)).toShort()
