/*
 * Maps an order ticket record to and from kotlinx.serialization formats through a hand-written
 * serializer instead of the annotation-driven default. The descriptor fixes 27 elements with
 * capitalised names, and each element's index ties together its descriptor entry, its slot in
 * childSerializers, its decode branch and its encode call, so all four must stay in the same
 * order. Decoding records which indices arrived in a bit mask, rejects input missing Id, ValidFrom
 * or ValidTo, and fills absent optional elements with the constructor defaults. Encoding leaves
 * out optional elements that still hold their default unless the encoder asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.ticketing.api.JourneyInfo
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * The with argument routes every use of this class through OrderResultTicketSerializer.
 * Constructor defaults here must match the fallback values in deserialize and the comparisons in
 * writeSelf, or decode and encode will disagree on what counts as default.
 */
@Serializable(with = OrderResultTicket.OrderResultTicketSerializer::class)
data class OrderResultTicket(
    val id: Long,
    val ticketId: String? = "",
    val ticketName: String? = "",
    val refunded: Boolean? = false,
    val price: Double? = 0.0,
    val refund: Double? = 0.0,
    @Serializable(Iso8601DateTimeSerializer::class)
    val validFrom: DateTime,
    @Serializable(Iso8601DateTimeSerializer::class)
    val validTo: DateTime,
    val allowedQuota: Int? = -1,
    val usedQuota: Int? = -1,
    val priceLevel: String? = "",
    val ticketType: TicketType? = null,
    val aboSubType: AboSubType? = null,
    val ticketClass: String? = "",
    val eavCode: String? = "",
    val tariff: String? = "",
    val details: List<OrderResultTicketDetail>? = emptyList(),
    val productNumber: String? = "",
    val canceled: Boolean? = false,
    val authorizationNumber: String? = "",
    @Serializable(Iso8601DateTimeSerializer::class)
    val activationFrom: DateTime? = null,
    @Serializable(Iso8601DateTimeSerializer::class)
    val activationUntil: DateTime? = null,
    val validityModel: ValidityModel? = null,
    val shoppingCart: List<ShoppingCartItem2> = emptyList(),
    val journey: List<JourneyInfo>? = null,
    val deviceId: String? = null,
    val firstClass: Boolean = false
) {
    /**
     * Exposes the custom serializer through the usual serializer() entry point, the same one this
     * file uses for ShoppingCartItem2 and JourneyInfo.
     */
    companion object {
        fun serializer() = OrderResultTicketSerializer
    }

    /**
     * Both opt-ins are needed because the descriptor builder, GeneratedSerializer and
     * throwMissingFieldException are internal or experimental kotlinx.serialization APIs.
     */
    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object OrderResultTicketSerializer : GeneratedSerializer<OrderResultTicket> {
        /**
         * The order of addElement calls sets each element's index, and 27 is the element count.
         * The string names are the keys a format such as JSON reads and writes, so they differ in
         * case from the Kotlin property names.
         */
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.data.shop.OrderResultTicket", this, 27).apply {
                // Index 0 is one of three required elements, with ValidFrom and ValidTo at 6 and
                // 7, which gives bits 0, 6 and 7 in the required mask 0xC1 used by deserialize.
                addElement("Id", isOptional = false)
                addElement("TicketId", isOptional = true)
                addElement("TicketName", isOptional = true)
                addElement("Refunded", isOptional = true)
                addElement("Price", isOptional = true)
                addElement("Refund", isOptional = true)
                // ValidFrom and ValidTo are not optional because the constructor gives validFrom
                // and validTo no default.
                addElement("ValidFrom", isOptional = false)
                addElement("ValidTo", isOptional = false)
                addElement("AllowedQuota", isOptional = true)
                addElement("UsedQuota", isOptional = true)
                addElement("PriceLevel", isOptional = true)
                addElement("TicketType", isOptional = true)
                addElement("AboSubType", isOptional = true)
                addElement("TicketClass", isOptional = true)
                addElement("EavCode", isOptional = true)
                addElement("Tariff", isOptional = true)
                addElement("Details", isOptional = true)
                addElement("ProductNumber", isOptional = true)
                addElement("Canceled", isOptional = true)
                addElement("AuthorizationNumber", isOptional = true)
                addElement("ActivationFrom", isOptional = true)
                addElement("ActivationUntil", isOptional = true)
                addElement("ValidityModel", isOptional = true)
                // ShoppingCart is optional but not nullable, so an explicit null cannot be decoded
                // into it.
                addElement("ShoppingCart", isOptional = true)
                addElement("Journey", isOptional = true)
                addElement("DeviceId", isOptional = true)
                addElement("FirstClass", isOptional = true)
            }

        /**
         * Built once and shared by childSerializers, deserialize and writeSelf so each list type
         * uses the same element serializer everywhere.
         */
        val detailsSerializer = ListSerializer(OrderResultTicketDetail.Serializer)
        val shoppingCartSerializer = ListSerializer(ShoppingCartItem2.serializer())
        val journeySerializer = ListSerializer(JourneyInfo.serializer())

        /**
         * Entry n must be the serializer used for element n in deserialize and writeSelf. Nullable
         * wrappers mark elements whose property type accepts null, and entries 0, 23 and 26 are
         * not wrapped.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                Long.serializer(),
                String.serializer().nullable,
                String.serializer().nullable,
                Boolean.serializer().nullable,
                Double.serializer().nullable,
                Double.serializer().nullable,
                Iso8601DateTimeSerializer,
                Iso8601DateTimeSerializer,
                Int.serializer().nullable,
                Int.serializer().nullable,
                String.serializer().nullable,
                TicketType.Companion.nullable,
                AboSubType.AboSubTypeSerializer.nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                detailsSerializer.nullable,
                String.serializer().nullable,
                Boolean.serializer().nullable,
                String.serializer().nullable,
                Iso8601DateTimeSerializer.nullable,
                Iso8601DateTimeSerializer.nullable,
                ValidityModel.serializer().nullable,
                shoppingCartSerializer,
                journeySerializer.nullable,

                String.serializer().nullable,
                Boolean.serializer()
            )
        }

        /**
         * Reads elements in any order, requires indices 0, 6 and 7, and builds the ticket with a
         * defaulted value for each optional element that never appeared.
         */
        override fun deserialize(decoder: Decoder): OrderResultTicket {
            val serialDesc = descriptor
            val input = decoder.beginStructure(serialDesc)

            // Bit n is set once element n has been read; unread optional elements take their defaults
            var seen = 0
            // Placeholder only. The required-field check below throws before construction unless
            // index 0 was read and overwrote it.
            var id = 0L
            var ticketId: String? = null
            var ticketName: String? = null
            var refunded: Boolean? = null
            var price: Double? = null
            var refund: Double? = null
            var validFrom: DateTime? = null
            var validTo: DateTime? = null
            var allowedQuota: Int? = null
            var usedQuota: Int? = null
            var priceLevel: String? = null
            var ticketType: TicketType? = null
            var aboSubType: AboSubType? = null
            var ticketClass: String? = null
            var eavCode: String? = null
            var tariff: String? = null
            var details: List<OrderResultTicketDetail>? = null
            var productNumber: String? = null
            var canceled: Boolean? = null
            var authorizationNumber: String? = null
            var activationFrom: DateTime? = null
            var activationUntil: DateTime? = null
            var validityModel: ValidityModel? = null
            var shoppingCart: List<ShoppingCartItem2>? = null
            var journey: List<JourneyInfo>? = null
            var deviceId: String? = null
            // Starts at the constructor default, so a missing FirstClass needs no bit test at
            // construction.
            var firstClass: Boolean = false

            // When the decoder reports sequential mode, it supplies every element once in index
            // order, so every field is read in turn without asking for indices.
            if (input.decodeSequentially()) {
                id = input.decodeLongElement(serialDesc, 0)
                ticketId = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), ticketId)
                ticketName = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), ticketName)
                refunded = input.decodeNullableSerializableElement(serialDesc, 3, Boolean.serializer(), refunded)
                price = input.decodeNullableSerializableElement(serialDesc, 4, Double.serializer(), price)
                refund = input.decodeNullableSerializableElement(serialDesc, 5, Double.serializer(), refund)
                validFrom = input.decodeSerializableElement(serialDesc, 6, Iso8601DateTimeSerializer, validFrom)
                validTo = input.decodeSerializableElement(serialDesc, 7, Iso8601DateTimeSerializer, validTo)
                allowedQuota = input.decodeNullableSerializableElement(serialDesc, 8, Int.serializer(), allowedQuota)
                usedQuota = input.decodeNullableSerializableElement(serialDesc, 9, Int.serializer(), usedQuota)
                priceLevel = input.decodeNullableSerializableElement(serialDesc, 10, String.serializer(), priceLevel)
                ticketType = input.decodeNullableSerializableElement(serialDesc, 11, TicketType.Companion, ticketType)
                aboSubType = input.decodeNullableSerializableElement(serialDesc, 12, AboSubType.AboSubTypeSerializer, aboSubType)
                ticketClass = input.decodeNullableSerializableElement(serialDesc, 13, String.serializer(), ticketClass)
                eavCode = input.decodeNullableSerializableElement(serialDesc, 14, String.serializer(), eavCode)
                tariff = input.decodeNullableSerializableElement(serialDesc, 15, String.serializer(), tariff)
                details = input.decodeNullableSerializableElement(serialDesc, 16, detailsSerializer, details)
                productNumber = input.decodeNullableSerializableElement(serialDesc, 17, String.serializer(), productNumber)
                canceled = input.decodeNullableSerializableElement(serialDesc, 18, Boolean.serializer(), canceled)
                authorizationNumber = input.decodeNullableSerializableElement(serialDesc, 19, String.serializer(), authorizationNumber)
                activationFrom = input.decodeNullableSerializableElement(serialDesc, 20, Iso8601DateTimeSerializer, activationFrom)
                activationUntil = input.decodeNullableSerializableElement(serialDesc, 21, Iso8601DateTimeSerializer, activationUntil)
                validityModel = input.decodeNullableSerializableElement(serialDesc, 22, ValidityModel.serializer(), validityModel)
                shoppingCart = input.decodeSerializableElement(serialDesc, 23, shoppingCartSerializer, shoppingCart)
                journey = input.decodeNullableSerializableElement(serialDesc, 24, journeySerializer, journey)
                deviceId = input.decodeNullableSerializableElement(serialDesc, 25, String.serializer(), deviceId)
                firstClass = input.decodeBooleanElement(serialDesc, 26)
                // All 27 low bits set, one per element, so every presence test below passes and no
                // default is substituted.
                seen = 0x7FFFFFF
            } else {
                // In the usual mode the decoder returns indices for the elements present, in input
                // order, until DECODE_DONE. A repeated key overwrites the earlier value and sets
                // the same bit again.
                loop@ while (true) {
                    // Each decode call passes the current local as the previous value, which the
                    // decoder may use when an element repeats.
                    val i = input.decodeElementIndex(serialDesc)
                    when (i) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> id = input.decodeLongElement(serialDesc, 0)
                        1 -> ticketId = input.decodeNullableSerializableElement(serialDesc, 1, String.serializer(), ticketId)
                        2 -> ticketName = input.decodeNullableSerializableElement(serialDesc, 2, String.serializer(), ticketName)
                        3 -> refunded = input.decodeNullableSerializableElement(serialDesc, 3, Boolean.serializer(), refunded)
                        4 -> price = input.decodeNullableSerializableElement(serialDesc, 4, Double.serializer(), price)
                        5 -> refund = input.decodeNullableSerializableElement(serialDesc, 5, Double.serializer(), refund)
                        6 -> validFrom = input.decodeSerializableElement(serialDesc, 6, Iso8601DateTimeSerializer, validFrom)
                        7 -> validTo = input.decodeSerializableElement(serialDesc, 7, Iso8601DateTimeSerializer, validTo)
                        8 -> allowedQuota = input.decodeNullableSerializableElement(serialDesc, 8, Int.serializer(), allowedQuota)
                        9 -> usedQuota = input.decodeNullableSerializableElement(serialDesc, 9, Int.serializer(), usedQuota)
                        10 -> priceLevel = input.decodeNullableSerializableElement(serialDesc, 10, String.serializer(), priceLevel)
                        11 -> ticketType = input.decodeNullableSerializableElement(serialDesc, 11, TicketType.Companion, ticketType)
                        12 -> aboSubType = input.decodeNullableSerializableElement(serialDesc, 12, AboSubType.AboSubTypeSerializer, aboSubType)
                        13 -> ticketClass = input.decodeNullableSerializableElement(serialDesc, 13, String.serializer(), ticketClass)
                        14 -> eavCode = input.decodeNullableSerializableElement(serialDesc, 14, String.serializer(), eavCode)
                        15 -> tariff = input.decodeNullableSerializableElement(serialDesc, 15, String.serializer(), tariff)
                        16 -> details = input.decodeNullableSerializableElement(serialDesc, 16, detailsSerializer, details)
                        17 -> productNumber = input.decodeNullableSerializableElement(serialDesc, 17, String.serializer(), productNumber)
                        18 -> canceled = input.decodeNullableSerializableElement(serialDesc, 18, Boolean.serializer(), canceled)
                        19 -> authorizationNumber = input.decodeNullableSerializableElement(serialDesc, 19, String.serializer(), authorizationNumber)
                        20 -> activationFrom = input.decodeNullableSerializableElement(serialDesc, 20, Iso8601DateTimeSerializer, activationFrom)
                        21 -> activationUntil = input.decodeNullableSerializableElement(serialDesc, 21, Iso8601DateTimeSerializer, activationUntil)
                        22 -> validityModel = input.decodeNullableSerializableElement(serialDesc, 22, ValidityModel.serializer(), validityModel)
                        23 -> shoppingCart = input.decodeSerializableElement(serialDesc, 23, shoppingCartSerializer, shoppingCart)
                        24 -> journey = input.decodeNullableSerializableElement(serialDesc, 24, journeySerializer, journey)
                        25 -> deviceId = input.decodeNullableSerializableElement(serialDesc, 25, String.serializer(), deviceId)
                        26 -> firstClass = input.decodeBooleanElement(serialDesc, 26)
                        else -> throw UnknownFieldException(i)
                    }
                    // Example: reading TicketType, index 11, sets 1 shl 11 = 0x800. Indices stay
                    // below 31, so the shift fits in an Int.
                    seen = seen or (1 shl i)
                }
            }

            // The structure is closed before validation, so the decoder has consumed the whole
            // object even when the check then throws.
            input.endStructure(serialDesc)
            // Id, ValidFrom and ValidTo are required
            if ((seen and 0xC1) != 0xC1) {
                // Example: input with Id and ValidFrom but no ValidTo gives seen and 0xC1 = 0x41.
                // That differs from 0xC1, so the exception reports the missing elements using the
                // descriptor names.
                throwMissingFieldException(seen, 0xC1, serialDesc)
            }
            // A set bit keeps the decoded value even when it is null. An explicit "TicketId": null
            // yields a null ticketId, while an absent TicketId yields "". Properties whose default
            // is null (ticketType, aboSubType, activation dates, validityModel, journey, deviceId)
            // need no test, because their locals already start at null.
            return OrderResultTicket(
                id,
                if ((seen and 0x2) != 0) ticketId else "",
                if ((seen and 0x4) != 0) ticketName else "",
                if ((seen and 0x8) != 0) refunded else false,
                if ((seen and 0x10) != 0) price else 0.0,
                if ((seen and 0x20) != 0) refund else 0.0,

                validFrom!!,
                validTo!!,
                if ((seen and 0x100) != 0) allowedQuota else -1,
                if ((seen and 0x200) != 0) usedQuota else -1,
                if ((seen and 0x400) != 0) priceLevel else "",
                ticketType,
                aboSubType,
                if ((seen and 0x2000) != 0) ticketClass else "",
                if ((seen and 0x4000) != 0) eavCode else "",
                if ((seen and 0x8000) != 0) tariff else "",
                if ((seen and 0x10000) != 0) details else emptyList(),
                if ((seen and 0x20000) != 0) productNumber else "",
                if ((seen and 0x40000) != 0) canceled else false,
                if ((seen and 0x80000) != 0) authorizationNumber else "",

                activationFrom,
                activationUntil,
                validityModel,
                if ((seen and 0x800000) != 0) shoppingCart!! else emptyList(),
                journey,

                deviceId,
                firstClass
            )
        }

        /**
         * Opens the structure, delegates the element writes, then closes it. Begin and end must
         * pair around writeSelf.
         */
        override fun serialize(encoder: Encoder, value: OrderResultTicket) {
            val serialDesc = descriptor
            val output = encoder.beginStructure(serialDesc)

            writeSelf(value, output, serialDesc)

            output.endStructure(serialDesc)
        }

        /**
         * Writes elements by index into an already open structure and does not begin or end it
         * itself. The defaults compared against here mirror the constructor and the fallbacks in
         * deserialize.
         */
        fun writeSelf(self: OrderResultTicket, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // Id, ValidFrom and ValidTo are always written because they have no default and
            // deserialize requires them.
            output.encodeLongElement(serialDesc, 0, self.id)
            // An element is skipped only when the encoder does not demand defaults and the value
            // equals the constructor default. Example: ticketId = null differs from "", so it is
            // written as an explicit null, and decoding that null returns null instead of "".
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.ticketId != "")
                output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.ticketId)
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.ticketName != "")
                output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), self.ticketName)
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.refunded != false)
                output.encodeNullableSerializableElement(serialDesc, 3, Boolean.serializer(), self.refunded)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.price != 0.0)
                output.encodeNullableSerializableElement(serialDesc, 4, Double.serializer(), self.price)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.refund != 0.0)
                output.encodeNullableSerializableElement(serialDesc, 5, Double.serializer(), self.refund)
            output.encodeSerializableElement(serialDesc, 6, Iso8601DateTimeSerializer, self.validFrom)
            output.encodeSerializableElement(serialDesc, 7, Iso8601DateTimeSerializer, self.validTo)
            if (output.shouldEncodeElementDefault(serialDesc, 8) || self.allowedQuota != -1)
                output.encodeNullableSerializableElement(serialDesc, 8, Int.serializer(), self.allowedQuota)
            if (output.shouldEncodeElementDefault(serialDesc, 9) || self.usedQuota != -1)
                output.encodeNullableSerializableElement(serialDesc, 9, Int.serializer(), self.usedQuota)
            if (output.shouldEncodeElementDefault(serialDesc, 10) || self.priceLevel != "")
                output.encodeNullableSerializableElement(serialDesc, 10, String.serializer(), self.priceLevel)
            // For properties whose default is null, only a non-null value forces output, so a null
            // ticketType is left out unless defaults are requested.
            if (output.shouldEncodeElementDefault(serialDesc, 11) || self.ticketType != null)
                output.encodeNullableSerializableElement(serialDesc, 11, TicketType.Companion, self.ticketType)
            if (output.shouldEncodeElementDefault(serialDesc, 12) || self.aboSubType != null)
                output.encodeNullableSerializableElement(serialDesc, 12, AboSubType.AboSubTypeSerializer, self.aboSubType)
            if (output.shouldEncodeElementDefault(serialDesc, 13) || self.ticketClass != "")
                output.encodeNullableSerializableElement(serialDesc, 13, String.serializer(), self.ticketClass)
            if (output.shouldEncodeElementDefault(serialDesc, 14) || self.eavCode != "")
                output.encodeNullableSerializableElement(serialDesc, 14, String.serializer(), self.eavCode)
            if (output.shouldEncodeElementDefault(serialDesc, 15) || self.tariff != "")
                output.encodeNullableSerializableElement(serialDesc, 15, String.serializer(), self.tariff)
            // List equality compares contents, so any empty list counts as the default and is
            // omitted, while a null details is written as an explicit null.
            if (output.shouldEncodeElementDefault(serialDesc, 16) || self.details != emptyList<OrderResultTicketDetail>())
                output.encodeNullableSerializableElement(serialDesc, 16, detailsSerializer, self.details)
            if (output.shouldEncodeElementDefault(serialDesc, 17) || self.productNumber != "")
                output.encodeNullableSerializableElement(serialDesc, 17, String.serializer(), self.productNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 18) || self.canceled != false)
                output.encodeNullableSerializableElement(serialDesc, 18, Boolean.serializer(), self.canceled)
            if (output.shouldEncodeElementDefault(serialDesc, 19) || self.authorizationNumber != "")
                output.encodeNullableSerializableElement(serialDesc, 19, String.serializer(), self.authorizationNumber)

            if (output.shouldEncodeElementDefault(serialDesc, 20) || self.activationFrom != null)
                output.encodeNullableSerializableElement(serialDesc, 20, Iso8601DateTimeSerializer, self.activationFrom)
            if (output.shouldEncodeElementDefault(serialDesc, 21) || self.activationUntil != null)
                output.encodeNullableSerializableElement(serialDesc, 21, Iso8601DateTimeSerializer, self.activationUntil)
            if (output.shouldEncodeElementDefault(serialDesc, 22) || self.validityModel != null)
                output.encodeNullableSerializableElement(serialDesc, 22, ValidityModel.serializer(), self.validityModel)
            // Written with the non-nullable list serializer, matching entry 23 in childSerializers
            // and the decode branch.
            if (output.shouldEncodeElementDefault(serialDesc, 23) || self.shoppingCart != emptyList<ShoppingCartItem2>())
                output.encodeSerializableElement(serialDesc, 23, shoppingCartSerializer, self.shoppingCart)
            if (output.shouldEncodeElementDefault(serialDesc, 24) || self.journey != null)
                output.encodeNullableSerializableElement(serialDesc, 24, journeySerializer, self.journey)
            if (output.shouldEncodeElementDefault(serialDesc, 25) || self.deviceId != null)
                output.encodeNullableSerializableElement(serialDesc, 25, String.serializer(), self.deviceId)
            // Default false, so the element is written only when true or when the encoder demands
            // defaults. On decode an absent FirstClass becomes false again.
            if (output.shouldEncodeElementDefault(serialDesc, 26) || self.firstClass)
                output.encodeBooleanElement(serialDesc, 26, self.firstClass)
        }
    }
}
