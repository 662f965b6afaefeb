package app.payment

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Determines if the payment is MIT( Merchant Initiated Transaction )  or CIT( Customer Initiated Transaction ).
 */
@Serializable(with = TransactionType.TransactionTypeSerializer::class)
enum class TransactionType {
  /** Unknown */
  Unknown,
  /** MIT ( Merchant Initiated Transaction ) */
  MIT,
  /** CIT ( Customer Initiated Transaction ) */
  CIT;

  companion object TransactionTypeSerializer : KSerializer<TransactionType> {
    override val descriptor: SerialDescriptor
      get() = PrimitiveSerialDescriptor("net.belteria.payment.api.API.TransactionType", PrimitiveKind.INT)

    /**
     * The wire value is the enum ordinal, so the declaration order above must stay fixed and new
     * entries go at the end.
     */
    override fun deserialize(decoder: Decoder): TransactionType {
      val ordinal = decoder.decodeInt()
      return if (ordinal in entries.indices) {
        entries[ordinal]
      } else {
        paymentLogger.warn(tag = "TransactionType.deserialize()") {
          "Unknown TransactionType: $ordinal"
        }
        // Any value outside the entries, for example 3 or -1, decodes to Unknown with a warning
        // instead of failing.
        TransactionType.Unknown
      }
    }

    override fun serialize(encoder: Encoder, value: TransactionType) {
      encoder.encodeInt(value.ordinal)
    }
  }
}
