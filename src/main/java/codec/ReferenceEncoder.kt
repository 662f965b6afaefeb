package codec

import kotlin.io.encoding.Base64

/** Encodes a push reference (the device token) for use as a bearer token. */
object ReferenceEncoder {
    fun encode(reference: String): String = Base64.encode(reference.encodeToByteArray())
}
