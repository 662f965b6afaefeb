/*
 * Describes whether the app is locked and why. It can be serialized to JSON through toJson and
 * offers a shared unlocked value.
 */
package app.security

import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor

@Serializable
data class SecurityStatus(
  val isLocked: Boolean,
  val reason: Reason?,
) {
  fun toJson(): String {
    return Json.encodeToString(serializer(), this)
  }

  enum class Reason {
    DateTimeTamper;

    /**
     * Encodes a reason as its enum name and decodes it by an exact, case-sensitive name match. A
     * string that names no entry makes first throw NoSuchElementException.
     */
    companion object : KSerializer<Reason> {
      override val descriptor: SerialDescriptor
        get() = PrimitiveSerialDescriptor("SecurityStatus.Reason", PrimitiveKind.STRING)

      override fun deserialize(decoder: Decoder): Reason {
        val string = decoder.decodeString()

        return entries.first {
          it.name == string
        }
      }

      override fun serialize(encoder: Encoder, value: Reason) {
        encoder.encodeString(value.name)
      }
    }
  }

  companion object {
    /**
     * unlocked returns this one instance on every call rather than building a new status.
     */
    private val UNLOCKED = SecurityStatus(
      isLocked = false,
      reason = null
    )

    fun unlocked(): SecurityStatus = UNLOCKED
  }
}
