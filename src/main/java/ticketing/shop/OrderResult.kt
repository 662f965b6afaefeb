/*
 * Converts an order record of thirteen named fields to and from any kotlinx.serialization format
 * through a custom serializer. OrderResultSerializer describes the thirteen elements in a fixed
 * index order. writeSelf, childSerializers and deserialize all use that same order, so any index
 * change must be made in every one of them. Encoding runs serialize → writeSelf, which skips
 * optional fields still holding their default unless the format asks for defaults. Decoding reads
 * elements either in one fixed sequence or by index, records the three required fields in a bit
 * mask, and throws if any is absent. The file-level Suppress allows use of library-internal
 * members such as GeneratedSerializer and throwMissingFieldException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * Binds the class to OrderResultSerializer. Each SerialName is repeated literally in the
 * descriptor's addElement calls, so renaming a key needs both edits.
 */
@Serializable(with = OrderResult.OrderResultSerializer::class)
data class OrderResult(
    @SerialName("Id") val id: Long,
    @SerialName("Price") val price: Double? = 0.0,
    @SerialName("Currency") val currency: String = "EUR",
    @SerialName("Refund") val refund: Double? = 0.0,
    @SerialName("VatRate") val vatRate: Double? = 0.0,
    @SerialName("BookingDate") @Serializable(with = Iso8601DateTimeSerializer::class) val bookingDate: DateTime,
    @SerialName("Product") val productType: String? = "",
    @SerialName("CiBoId") val ciBoId: Long? = -1,
    @SerialName("Tracking") val tracking: OrderResultTracking? = null,
    @SerialName("OrderStatus") val orderStatus: OrderStatus = OrderStatus.Unknown,
    @SerialName("PaymentMethod") val paymentMethod: PayMethod = PayMethod.Unspecified,
    @SerialName("OrderNumber") val orderNumber: String? = null,
    @SerialName("Tickets") val tickets: List<OrderResultTicket>

) {


    companion object {

        /**
         * Only slot 12, the tickets list, holds a serializer. The other slots stay null because
         * writeSelf and deserialize name those serializers directly. Both of them, and
         * childSerializers(), read slot 12 from here.
         */
        private val childSerializers = arrayOf<KSerializer<*>?>(
            null, null, null,null,
            null, null, null,
            null, null, null, null, null,
            ListSerializer(OrderResultTicket.OrderResultTicketSerializer)
        )

        /**
         * Gives callers the usual OrderResult.serializer() entry point, returning the singleton
         * below.
         */
        fun serializer() = OrderResultSerializer

        /**
         * Writes every element in descriptor index order into a structure that serialize has
         * already opened; opening and closing it are not done here. Id, BookingDate and Tickets
         * are always written. Each other field is written only when shouldEncodeElementDefault is
         * true or the value differs from its constructor default.
         */
        @Suppress("UNCHECKED_CAST")
        fun writeSelf(self: OrderResult, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            val serializers = childSerializers
            output.encodeLongElement(serialDesc, 0, self.id)
            // Example: a price of null differs from 0.0, so null is written explicitly, while 0.0
            // is skipped unless defaults are requested. These default literals must match the
            // constructor's, or the changed default would be dropped on output.
            if ((output.shouldEncodeElementDefault(serialDesc, 1) || self.price != 0.0)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    1,
                    Double.serializer(),
                    self.price
                )
            }
            if ((output.shouldEncodeElementDefault(serialDesc, 2) || self.currency != "EUR")) {
                output.encodeStringElement(serialDesc, 2, self.currency)
            }
            if ((output.shouldEncodeElementDefault(serialDesc, 3) || self.refund != 0.0)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    3,
                    Double.serializer(),
                    self.refund
                )
            }
            if ((output.shouldEncodeElementDefault(serialDesc, 4) || self.vatRate != 0.0)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    4,
                    Double.serializer(),
                    self.vatRate
                )
            }
            // BookingDate has no default, so it is written unconditionally with the ISO-8601
            // serializer also named on the property.
            output.encodeSerializableElement(
                serialDesc,
                5,
                Iso8601DateTimeSerializer,
                self.bookingDate
            )
            if ((output.shouldEncodeElementDefault(serialDesc, 6) || self.productType != "")) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    6,
                    String.serializer(),
                    self.productType
                )
            }
            // The default -1 is compared as a Long. A null ciBoId is not equal to it, so null is
            // written out.
            if ((output.shouldEncodeElementDefault(serialDesc, 7) || self.ciBoId != (-1).toLong())) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    7, Long.serializer(), self.ciBoId
                )
            }
            // Tracking defaults to null, so it is written only when present or when defaults are
            // requested.
            if ((output.shouldEncodeElementDefault(serialDesc, 8) || self.tracking != null)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    8,
                    OrderResultTracking.serializer(),
                    self.tracking
                )
            }
            if ((output.shouldEncodeElementDefault(serialDesc, 9) || self.orderStatus != OrderStatus.Unknown)) {
                output.encodeSerializableElement(serialDesc, 9, OrderStatus.OrderStatusSerializer, self.orderStatus)
            }

            if ((output.shouldEncodeElementDefault(serialDesc, 10) || self.paymentMethod != PayMethod.Unspecified)) {
                output.encodeSerializableElement(serialDesc, 10,PayMethod.PayMethodSerializer, self.paymentMethod)
            }


            if ((output.shouldEncodeElementDefault(serialDesc, 11) || self.orderNumber != null)) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    11,
                    String.serializer(),
                    self.orderNumber
                )
            }
            // The cast is unchecked and relies on slot 12 holding the ListSerializer of
            // OrderResultTicket.
            output.encodeSerializableElement(
                serialDesc,
                12,
                serializers[12] as KSerializer<List<OrderResultTicket>>,
                self.tickets
            )

        }


    }

    /**
     * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor are
     * internal library API.
     */
    @OptIn(InternalSerializationApi::class)
    object OrderResultSerializer : GeneratedSerializer<OrderResult> {

        /**
         * The element count 13 must equal the number of addElement calls that follow.
         */
        override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(
            "net.example.ticketing.data.shop.OrderResult",
            this,
            13
        ).apply {
            // The boolean marks an element as optional. It is true exactly for the fields that
            // have a constructor default, and false for Id, BookingDate and Tickets.
            addElement("Id", false)
            addElement("Price", true)
            addElement("Currency", true)
            addElement("Refund", true)
            addElement("VatRate", true)
            addElement("BookingDate", false)
            addElement("Product", true)
            addElement("CiBoId", true)
            addElement("Tracking", true)
            addElement("OrderStatus", true)
            addElement("PaymentMethod", true)
            addElement("OrderNumber", true)
            addElement("Tickets", false)

        }

        /**
         * Returns one serializer per element index, in descriptor order. Each is nullable where
         * the property type is nullable, so Currency, OrderStatus and PaymentMethod are not.
         */
        override fun childSerializers(): Array<KSerializer<*>> {
            return arrayOf(
                Long.serializer(),
                Double.serializer().nullable,
                String.serializer(),
                Double.serializer().nullable,
                Double.serializer().nullable,
                Iso8601DateTimeSerializer,
                String.serializer().nullable,
                Long.serializer().nullable,
                OrderResultTracking.serializer().nullable,
                OrderStatus.OrderStatusSerializer,
                PayMethod.PayMethodSerializer,
                String.serializer().nullable,
                childSerializers[12]!!
            )
        }

        /**
         * Locals start at the constructor defaults, so optional keys missing from the input keep
         * those values. In seen, bits are set only for the required elements at indexes 0, 5 and
         * 12.
         */
        @Suppress("UNCHECKED_CAST")
        override fun deserialize(decoder: Decoder): OrderResult {

            val desc = this.descriptor
            val input = decoder.beginStructure(desc)
            val serializers = childSerializers
            var seen = 0
            var orderId: Long = 0
            var price: Double? = 0.0
            var currency: String? = "EUR"
            var refund: Double? = 0.0
            var vatRate: Double? = 0.0
            var bookingDate: DateTime? = null
            var productType: String? = ""
            var ciBoId: Long? = -1
            var tracking : OrderResultTracking? =null
            var orderStatus : OrderStatus = OrderStatus.Unknown
            var paymentMethod : PayMethod = PayMethod.Unspecified
            var orderNumber: String? = null as String?
            var tickets : List<OrderResultTicket>?  = null

            // A true result means the decoder delivers every element in index order with none
            // missing. Each element is therefore read once, without index lookup, and with no
            // previous value passed.
            if (input.decodeSequentially()) {
                orderId = input.decodeLongElement(desc, 0)
                price = input.decodeNullableSerializableElement(desc, 1, Double.serializer(), null)
                currency = input.decodeStringElement(desc, 2)
                refund = input.decodeNullableSerializableElement(desc, 3, Double.serializer(), null)
                vatRate = input.decodeNullableSerializableElement(desc, 4, Double.serializer(), null)
                bookingDate =
                    input.decodeSerializableElement(desc, 5, Iso8601DateTimeSerializer, null)
                productType = input.decodeNullableSerializableElement(desc, 6, String.serializer(), null)
                ciBoId = input.decodeNullableSerializableElement(desc, 7 , Long.serializer(), null)
                tracking = input.decodeNullableSerializableElement(desc, 8,OrderResultTracking.serializer(), null)
                orderStatus = input.decodeSerializableElement(desc,9,OrderStatus.OrderStatusSerializer,null)
                paymentMethod = input.decodeSerializableElement(desc,10,PayMethod.PayMethodSerializer,null)
                orderNumber = input.decodeNullableSerializableElement(desc, 11, String.serializer(), null)
                tickets = input.decodeSerializableElement(desc, 12 , serializers[12]!!, null) as List<OrderResultTicket>
                // 0x1FFF sets all thirteen low bits, so the required-field check below passes.
                seen = 0x1FFF
            } else {
                // Loops until the decoder reports the end of the structure; elements may arrive in
                // any order.
                var incomplete = true

                while (incomplete) {
                    // Yields the index of the next present element, or -1 when the structure ends.
                    // An index outside 0..12 reaches the else branch and throws
                    // UnknownFieldException.
                    val index = input.decodeElementIndex(desc)
                    when (index) {
                        -1 -> incomplete = false
                        0 -> {
                            orderId = input.decodeLongElement(desc, index)
                            seen = seen or 0x1
                        }
                        // The current value is passed as the previous one, so a repeated key is
                        // decoded with the earlier result available. Optional fields set no bit in
                        // seen.
                        1 -> price = input.decodeNullableSerializableElement(desc, index, Double.serializer(), price)
                        2 -> currency = input.decodeStringElement(desc, index)
                        3 -> refund =
                            input.decodeNullableSerializableElement(desc, index, Double.serializer(), refund)
                        4 -> vatRate =
                            input.decodeNullableSerializableElement(desc, index, Double.serializer(), vatRate)
                        5 -> {
                            bookingDate =
                                input.decodeSerializableElement(desc, index, Iso8601DateTimeSerializer, bookingDate)
                            seen = seen or 0x20
                        }

                        6 -> productType =
                            input.decodeNullableSerializableElement(desc, index, String.serializer(), productType)
                        7 -> ciBoId =
                            input.decodeNullableSerializableElement(desc, index, Long.serializer(), ciBoId)

                        8 -> tracking =
                            input.decodeNullableSerializableElement(desc, index, OrderResultTracking.serializer(), tracking)

                        9 -> orderStatus =
                            input.decodeSerializableElement(desc,index,OrderStatus.OrderStatusSerializer, orderStatus)
                        10 -> paymentMethod =
                            input.decodeSerializableElement(desc,index,PayMethod.PayMethodSerializer, paymentMethod)
                        11 -> orderNumber =
                            input.decodeNullableSerializableElement(desc, index, String.serializer(), orderNumber)
                        // Slot 12 of the companion array supplies the list serializer; the
                        // unchecked cast mirrors the one in writeSelf.
                        12 -> {
                            tickets = input.decodeSerializableElement(desc, index, serializers[index]!!, tickets) as List<OrderResultTicket>
                            seen = seen or 0x1000
                        }
                        else -> throw UnknownFieldException(index)
                    }
                }
            }

            // The structure is closed before the check, so a missing field is reported only after
            // the whole object has been consumed.
            input.endStructure(desc)
            // Id, BookingDate and Tickets have no default and must be present
            if ((seen and 0x1021) != 0x1021) {
                // Example: if Id and BookingDate arrive but Tickets does not, seen is 0x21. Then
                // 0x21 and 0x1021 gives 0x21, not 0x1021, so the call throws, receiving both masks
                // and desc to name the missing element.
                throwMissingFieldException(seen, 0x1021, desc)
            }
            // Currency starts as EUR and is only assigned from decodeStringElement, so its !!
            // cannot fail. bookingDate and tickets are assigned whenever their bits passed the
            // mask check.
            return OrderResult(
                orderId,
                price,
                currency!!,
                refund,
                vatRate,
                bookingDate!!,
                productType,
                ciBoId,
                tracking,
                orderStatus,
                paymentMethod,
                orderNumber,
                tickets!!
            )
        }

        /**
         * Opens the structure, delegates all element writing to writeSelf, then closes it. Begin
         * and end must stay paired around that call.
         */
        override fun serialize(encoder: Encoder, value: OrderResult) {

            val desc = this.descriptor
            val output = encoder.beginStructure(desc)
            OrderResult.writeSelf(value, output, desc)
            output.endStructure(desc)
        }

    }

}
