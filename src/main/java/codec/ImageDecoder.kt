package codec

import kotlin.io.encoding.Base64

/** Decodes an image that the Dart side sends as Base64 text; invalid text throws. */
object ImageDecoder {
    fun decode(data: String): ByteArray = Base64.decode(data)
}
