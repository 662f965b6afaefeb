/*
 * Lists the payment methods and serializes each one as its ordinal, with the companion object
 * acting as the serializer and also offering lookup by ordinal.
 */
package payment.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Because values are stored by ordinal, reordering or inserting constants changes what stored
 * numbers mean, so new methods belong after PayOne.
 */
@Serializable(with = PaymentMethod.Companion::class)
enum class PaymentMethod {
    Unspecified,
    PostPay,
    PrePay,
    CreditCard,
    PassThroughCreditcard,
    Paydirekt,
    EpsBankTransfer,
    Giropay,
    Sofortueberweisung,
    PayPal,
    MobileNetworkOperatorInvoice,
    ApplePay,
    GooglePay,
    AmazonPay,
    Logpay,
    WorldlineBridge,
    PayOne;

    companion object : KSerializer<PaymentMethod> {

        /**
         * Unlike deserialize, this throws NoSuchElementException for an ordinal outside 0..16,
         * such as 17.
         */
        fun findByOrdinal(ordinal: Int): PaymentMethod = values().first { it.ordinal == ordinal }
        fun fromOrdinal(ordinal: Int): PaymentMethod = findByOrdinal(ordinal)

        // Encoded as the ordinal; unknown ordinals decode to Unspecified.
        override fun deserialize(decoder: Decoder): PaymentMethod {
            val decoded = Int.serializer().deserialize(decoder)
            return values().firstOrNull { it.ordinal == decoded } ?: Unspecified
        }

        override fun serialize(encoder: Encoder, value: PaymentMethod) =
            Int.serializer().serialize(encoder, value.ordinal)

        /**
         * Declared as a primitive INT, so formats such as JSON write a bare number; for example,
         * PayPal is written as 9.
         */
        override val descriptor: SerialDescriptor =
            PrimitiveSerialDescriptor("PaymentMethod", PrimitiveKind.INT)
    }
}
