/*
 * Converts payment methods to and from integer ids equal to the enum ordinal. Decoding goes
 * through the public findByOrdinal, and any id with no entry becomes Unspecified without a
 * warning.
 */
package ticketing.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PayMethod.PayMethodSerializer::class)
enum class PayMethod {
  Unspecified, // Id (int) = 0
  PostPay, // = 1
  PrePay, // = 2
  CreditCard, // = 3
  PassThroughCreditcard, // = 4
  Paydirekt, // = 5
  EpsBankTransfer, // = 6
  Giropay, // = 7
  Sofortueberweisung, // = 8
  PayPal, // = 9
  MobileNetworkOperatorInvoice, // = 10
  ApplePay, // = 11
  GooglePay, // = 12
  AmazonPay, // = 13
  Logpay, // = 14
  WorldlineBridge, // = 15
  PayOne; // = 16

  companion object PayMethodSerializer : KSerializer<PayMethod> {
    /**
     * As a getter, this builds a new descriptor on each access, unlike the stored descriptors in
     * AboSubType and OrderStatus.
     */
    override val descriptor: SerialDescriptor
      get() = PrimitiveSerialDescriptor(
        "net.belteria.ticketing.data.shop.PayMethod",
        PrimitiveKind.INT
      )

    override fun deserialize(decoder: Decoder): PayMethod = findByOrdinal(decoder.decodeInt())

    /**
     * Linear scan over the 17 entries: 16 gives PayOne, and 17 gives Unspecified.
     */
    fun findByOrdinal(v: Int): PayMethod =
      entries.firstOrNull { it.ordinal == v } ?: Unspecified

    override fun serialize(encoder: Encoder, value: PayMethod) =
      encoder.encodeInt(value.ordinal)
  }
}
