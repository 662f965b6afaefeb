package payment.http

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod {
    /**
     * Declaration order is the wire value, so new entries go last; reordering or removing one
     * shifts every later code, e.g. PayOne is 16.
     */
    Unspecified,                        // Payment method not specified
    PostPay,
    PrePay,                             // Pre paid
    CreditCard,                         // Credit card
    PassThroughCreditcard,
    Paydirekt,
    EpsBankTransfer,                    // eps bank transfer
    Giropay,                            // giropay
    Sofortueberweisung,
    PayPal,                             // PayPal
    MobileNetworkOperatorInvoice,       // Mobile phone provider invoice
    ApplePay,                           // Apple pay
    GooglePay,                          // Google pay
    AmazonPay,                          // Amazon pay
    Logpay,
    WorldlineBridge,                    // Worldline Bridge
    PayOne;                             // Payone

    // Serialized as the ordinal; unknown values decode to Unspecified
    companion object : KSerializer<PaymentMethod> {
        override val descriptor = PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)
        override fun serialize(encoder: Encoder, value: PaymentMethod) {
            encoder.encodeInt(value.ordinal)
        }

        override fun deserialize(decoder: Decoder): PaymentMethod {
            // getOrElse also covers negative input, so -1 or 17 both become Unspecified instead of
            // throwing.
            return PaymentMethod.entries.getOrElse(decoder.decodeInt()) { PaymentMethod.Unspecified }
        }

        /**
         * Unlike deserialize, an ordinal with no entry throws NoSuchElementException.
         */
        fun fromOrdinal(ordinal: Int): PaymentMethod {
            return PaymentMethod.entries.first { it.ordinal == ordinal }
        }
    }
}
