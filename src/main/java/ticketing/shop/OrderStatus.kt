/*
 * Encodes order states as their ordinal integers and decodes integers back, with declaration order
 * fixing each value as the trailing comments record. Unlike AboSubType, an unmatched integer
 * becomes Unknown without any log entry.
 */
package ticketing.shop

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = OrderStatus.OrderStatusSerializer::class)
enum class OrderStatus {
  Unknown, // = 0,
  Created, // = 1,
  Complete, // = 2,
  RejectedByPaymentProvider, // = 3,
  NeedsRedirectionByPaymentProvider, // = 4,
  ExceptionByPaymentProvider, // = 5,
  PaymentNotNecessary, // = 6,
  CommunicationError, // = 7,
  AuthCapture, // = 8,
  AuthCaptureReleased, // = 9,
  OrderRetreated, // = 10,
  Approved, // = 11,
  BestPriceOrder, // = 12,
  PaymentPending // = 13
  /**
   * Appending keeps existing codes stable; inserting an entry mid-list shifts every later ordinal,
   * so PaymentPending would no longer encode as 13.
   */
  ;

  companion object OrderStatusSerializer : KSerializer<OrderStatus> {
    override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor(
        "net.belteria.ticketing.data.shop.OrderStatus",
        PrimitiveKind.INT
      )

    override fun serialize(encoder: Encoder, value: OrderStatus) {
      encoder.encodeInt(value.ordinal)
    }

    override fun deserialize(decoder: Decoder): OrderStatus {
      val ordinal = decoder.decodeInt()
      // Negative or too-large inputs such as 14 or -1 find no entry and map to Unknown.
      return OrderStatus.entries.firstOrNull { it.ordinal == ordinal } ?: Unknown
    }
  }
}
