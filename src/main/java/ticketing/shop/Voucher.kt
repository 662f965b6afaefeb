package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * A voucher of the shop.
 */
@Serializable
data class Voucher(
    /** The total price of the Voucher */
    @SerialName("TotalPrice")
    val totalPrice: Double,

    @SerialName("UsedPrice")
    val usedPrice: Double,

    /** Has it been redeemed? */
    @SerialName("Redeemed")
    val redeemed: Boolean,

    @SerialName("VatRate")
    val vatRate: Double,

    @SerialName("DiscountRate")
    val discountRate: Double,

    @SerialName("ValidFrom")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validFrom: DateTime,

    @SerialName("ValidUntil")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validUntil: DateTime,

    @SerialName("Usage")
    val usage: Int,

    @SerialName("ClientId")
    val clientId: String = "",

    @SerialName("VoucherType")
    @Serializable(with = VoucherType.Companion::class)
    val type: VoucherType,

    @SerialName("VoucherNumber")
    val voucherNumber: String? = null,

    @SerialName("RedeemedBy")
    val redeemedBy: String?

) {

    /**
     * The type of a voucher, serialized as its ordinal.
     */
    @Serializable(with = VoucherType.Companion::class)
    enum class VoucherType {
        /** Fallback for ordinals that match no known type. */
        Unknown,

        /**
         * Ordinals are the wire values, so Numeric is 1 and CiBoBicycleVoucher is 9. Add new types
         * only at the end, because inserting or reordering changes how stored numbers decode.
         */
        Numeric,

        Percentage4Ticket,

        Percentage4Cart,

        Percentage4User,

        Numeric4User,

        CiBoVoucher,

        CiBoAdultVoucher,

        CiBoChildVoucher,

        CiBoBicycleVoucher;


        // Serializes the type as its ordinal
        companion object : KSerializer<VoucherType> {
            /**
             * The INT kind makes formats encode the type as a bare number, not the enum name.
             */
            override val descriptor: SerialDescriptor
                get() = PrimitiveSerialDescriptor("net.belteria.ticketing.data.shop.Voucher.Type", PrimitiveKind.INT)

            /**
             * Any number outside the entries, such as 10 or -1, decodes to Unknown rather than
             * throwing.
             */
            override fun deserialize(decoder: Decoder): VoucherType =
                decoder.decodeInt().fromIndex()

            /**
             * Unknown is written as 0, so a type read from 12 is written back as 0, not 12.
             */
            override fun serialize(encoder: Encoder, value: VoucherType) =
                encoder.encodeInt(value.ordinal)

            /**
             * Decode the [VoucherType] from its ordinal. Return 'Unknown' in case of
             * an out-of-range index.
             */
            fun Int.fromIndex() =
                VoucherType.entries.getOrElse(this) { VoucherType.Unknown }
        }
    }
}
