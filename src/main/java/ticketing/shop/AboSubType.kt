/*
 * Maps ticket subscription subtypes to and from integers using the enum ordinal, so declaration
 * order sets each wire value. Decoding an unknown integer logs a warning and falls back to Unknown
 * instead of throwing.
 */
package ticketing.shop

import app.logging.LoggerFactory
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Suppress("ktlint:max-line-length")
@Serializable(with = AboSubType.AboSubTypeSerializer::class)
enum class AboSubType {
  Unknown, // = 0
  Default, // = 1
  FlexTicket, // = 2
  RheinbahnAboTicket, // = 3
  GermanyTicket, // = 4
  ServiceChargeTicket // = 5
  /**
   * New entries must go at the end, because reordering shifts ordinals and changes encoded values.
   */
  ;

  companion object AboSubTypeSerializer : KSerializer<AboSubType> {
    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("OrderResultTicket.AboSubType", PrimitiveKind.INT)

    override fun serialize(encoder: Encoder, value: AboSubType) {
      encoder.encodeInt(value.ordinal)
    }

    override fun deserialize(decoder: Decoder): AboSubType {
      val decodedInt = decoder.decodeInt()
      // For example, 7 matches no entry, so firstOrNull yields null and the run block logs and
      // returns Unknown.
      return AboSubType.entries
        .firstOrNull { it.ordinal == decodedInt } ?: run {
        LoggerFactory.getLogger("OrderResultTicket.Serializer").warn {
          "Unknown value $decodedInt for AboSubType."
        }
        Unknown
      }
    }
  }
}
