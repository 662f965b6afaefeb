/*
 * Converts the ticket details of an order result to and from a serialized form with
 * kotlinx.serialization, through the Serializer object declared inside the class. The data class
 * binds 34 properties to external names. The descriptor gives those names positions 0 to 33, and
 * childSerializers, deserialize and writeSelf all address elements by those same positions.
 * Decoding fills local variables that start at the constructor defaults and then builds the
 * instance, so absent keys keep their defaults and only a missing "Id" fails. Encoding always
 * writes "Id" and writes each other element only when its value differs from its default or the
 * format asks for defaults.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package ticketing.shop

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.ticketing.api.Payer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

/**
 * The with argument makes every lookup of this class's serializer resolve to Serializer below,
 * including its use as a property type in other serializable classes. Any change to the
 * constructor's properties or defaults must therefore be mirrored in that object by hand.
 */
@Serializable(with = OrderResultTicketDetail.Serializer::class)
data class OrderResultTicketDetail(
    @SerialName("Id")
    val id: Long,
    @SerialName("TicketName")
    val ticketName: String? = null,
    @SerialName("Price")
    val price: Double? = 0.0,
    @SerialName("AreaNumber")
    val areaNumber: String? = "",
    @SerialName("AreaName")
    val areaName: String? = "",
    @SerialName("Origin")
    val origin: String? = "",
    @SerialName("PriceLevel")
    val priceLevel: String? = null,
    @SerialName("ProductNumber")
    val productNumber: String? = null,
    @SerialName("ValidityShort")
    val validityShort: String? = null,
    @SerialName("ValidityLong")
    val validityLong: String? = null,
    @SerialName("ZoneName")
    val zoneName: String? = "",
    @SerialName("OriginName")
    val originName: String? = "",
    @SerialName("AlternativeAreaNumber")
    val alternativeAreaNumber: String? = "",
    @SerialName("ExtraAlternativeAreaNumber")
    val extraAlternativeAreaNumber: String? = "",
    @SerialName("ValidFrom")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validFrom: DateTime? = null,
    @SerialName("ValidTo")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val validTo: DateTime? = null,
    @SerialName("QrCode")
    var qrCode: String? = "",
    @SerialName("ShortTrack")
    val shortTrack: String? = "",
    @SerialName("Dob")
    val dateOfBirth: String? = "",
    @SerialName("Holder")
    val holder: String? = "",
    @SerialName("Gender")
    val gender: String? = "",
    @SerialName("Holders")
    val holders: List<Payer> = emptyList(),
    @SerialName("TariffArea")
    val tariffAreas: List<String>? = emptyList(),
    @SerialName("RouteArea")
    val routeAreas: List<RouteArea>? = emptyList(),
    @SerialName("UsedQuota")
    val usedQuota: Int? = -1,
    @SerialName("AuthorizationNumber")
    val authorizationNumber: String? = "",
    @SerialName("Zone")
    val zoneId: String? = "",
    @SerialName("TargetZoneName")
    val targetZoneName: String? = "",
    @SerialName("TargetZone")
    val targetZoneId: String? = "",
    @SerialName("RedeemedOn")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val redeemedOn: DateTime? = null,
    @SerialName("Destination")
    val destination: String? = null,
    @SerialName("DestinationName")
    val destinationName: String? = null,
    @SerialName("TicketOnDeparture")
    val ticketOnDeparture: TicketOnDeparture? = null,
    @SerialName("BarcodeNameType")
    val barcodeNameType: Int = 0,
) {
    /** The detail's id, under the name its readers use (barcodes, activation, receipts). */
    val ticketId: Long get() = id

    // Gives the companion a serializer() function, so OrderResultTicketDetail.serializer() returns
    // the Serializer object, as callers expect from serializable classes.
    companion object {
        fun serializer() = Serializer
    }

    // The opt-ins acknowledge library APIs used here that are marked internal or experimental,
    // such as GeneratedSerializer.
    @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
    object Serializer : GeneratedSerializer<OrderResultTicketDetail> {
        /**
         * Element order here fixes each property's index: position 0 is "Id" and 33 is
         * "BarcodeNameType". The same numbers are written out in childSerializers, deserialize and
         * writeSelf, so inserting or reordering an element shifts every later index and must be
         * done in all four places. The serial name given here is also what MissingFieldException
         * reports.
         */
        override val descriptor: SerialDescriptor =
            buildClassSerialDescriptor("net.example.ticketing.data.shop.OrderResultTicketDetail") {
                // "Id" is the only element not marked optional, matching the only constructor
                // parameter that has no default.
                element("Id", Long.serializer().descriptor)
                // Optional means the key may be absent, and the nullable descriptor means it may
                // also hold null. The two cases decode differently: an absent key keeps the
                // default, while an explicit null becomes null.
                element("TicketName", String.serializer().nullable.descriptor, isOptional = true)
                element("Price", Double.serializer().nullable.descriptor, isOptional = true)
                element("AreaNumber", String.serializer().nullable.descriptor, isOptional = true)
                element("AreaName", String.serializer().nullable.descriptor, isOptional = true)
                element("Origin", String.serializer().nullable.descriptor, isOptional = true)
                element("PriceLevel", String.serializer().nullable.descriptor, isOptional = true)
                element("ProductNumber", String.serializer().nullable.descriptor, isOptional = true)
                element("ValidityShort", String.serializer().nullable.descriptor, isOptional = true)
                element("ValidityLong", String.serializer().nullable.descriptor, isOptional = true)
                element("ZoneName", String.serializer().nullable.descriptor, isOptional = true)
                element("OriginName", String.serializer().nullable.descriptor, isOptional = true)
                element("AlternativeAreaNumber", String.serializer().nullable.descriptor, isOptional = true)
                element("ExtraAlternativeAreaNumber", String.serializer().nullable.descriptor, isOptional = true)
                // Date-time elements use the project's ISO 8601 serializer, wrapped as nullable so
                // that null is an accepted value.
                element("ValidFrom", Iso8601DateTimeSerializer.nullable.descriptor, isOptional = true)
                element("ValidTo", Iso8601DateTimeSerializer.nullable.descriptor, isOptional = true)
                element("QrCode", String.serializer().nullable.descriptor, isOptional = true)
                element("ShortTrack", String.serializer().nullable.descriptor, isOptional = true)
                element("Dob", String.serializer().nullable.descriptor, isOptional = true)
                element("Holder", String.serializer().nullable.descriptor, isOptional = true)
                element("Gender", String.serializer().nullable.descriptor, isOptional = true)
                // "Holders" is declared optional but not nullable, matching the non-null
                // List<Payer> property, while the two lists that follow are nullable.
                element("Holders", ListSerializer(Payer.PayerSerializer).descriptor, isOptional = true)
                element("TariffArea", ListSerializer(String.serializer()).nullable.descriptor, isOptional = true)
                element("RouteArea", ListSerializer(RouteArea.serializer()).nullable.descriptor, isOptional = true)
                element("UsedQuota", Int.serializer().nullable.descriptor, isOptional = true)
                element("AuthorizationNumber", String.serializer().nullable.descriptor, isOptional = true)
                element("Zone", String.serializer().nullable.descriptor, isOptional = true)
                element("TargetZoneName", String.serializer().nullable.descriptor, isOptional = true)
                element("TargetZone", String.serializer().nullable.descriptor, isOptional = true)
                element("RedeemedOn", Iso8601DateTimeSerializer.nullable.descriptor, isOptional = true)
                element("Destination", String.serializer().nullable.descriptor, isOptional = true)
                element("DestinationName", String.serializer().nullable.descriptor, isOptional = true)
                element("TicketOnDeparture", TicketOnDeparture.serializer().nullable.descriptor, isOptional = true)
                // "BarcodeNameType" is a plain Int: it may be absent, in which case it defaults to
                // 0, but it is not nullable.
                element("BarcodeNameType", Int.serializer().descriptor, isOptional = true)
            }

        // List serializers indexed by element position; the other slots stay empty
        private val childSerializers = arrayOfNulls<KSerializer<*>>(34).also {
            // Slot 21 holds the serializer for "Holders". Slots 22 and 23 hold the serializers for
            // "TariffArea" and "RouteArea" in non-nullable form, and they are wrapped with
            // nullable where they are used.
            it[21] = ListSerializer(Payer.PayerSerializer)
            it[22] = ListSerializer(String.serializer())
            it[23] = ListSerializer(RouteArea.serializer())
        }

        /**
         * Returns one serializer per element in descriptor order, 34 entries in all. The casts
         * only restore the element types of slots 22 and 23 so that nullable can be applied, and
         * slot 21 is asserted non-null because it was filled above.
         */
        @Suppress("UNCHECKED_CAST")
        override fun childSerializers(): Array<KSerializer<*>> =
            arrayOf(
                Long.serializer(),
                String.serializer().nullable,
                Double.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                Iso8601DateTimeSerializer.nullable,
                Iso8601DateTimeSerializer.nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                childSerializers[21]!!,
                (childSerializers[22] as KSerializer<List<String>>).nullable,
                (childSerializers[23] as KSerializer<List<RouteArea>>).nullable,
                Int.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                Iso8601DateTimeSerializer.nullable,
                String.serializer().nullable,
                String.serializer().nullable,
                TicketOnDeparture.serializer().nullable,
                Int.serializer(),
            )

        /**
         * The class has no type parameters, so there are no serializers to supply for them.
         */
        override fun typeParametersSerializers(): Array<KSerializer<*>> = emptyArray()

        /**
         * Reads one structure and returns a new instance. The reads sit between beginStructure and
         * endStructure, and the instance is built only after the structure is closed.
         */
        @Suppress("UNCHECKED_CAST")
        override fun deserialize(decoder: Decoder): OrderResultTicketDetail {
            val desc = descriptor
            val input = decoder.beginStructure(desc)
            val localSerializers = childSerializers

            // id starts as null rather than as a number, so an absent "Id" can be told apart from
            // any real value and reported once decoding is done.
            var id: Long? = null
            var ticketName: String? = null
            // These starting values copy the constructor defaults one for one, and any element
            // that never appears in the input keeps them. For example, input holding only "Id": 5
            // gives price 0.0, areaName "", ticketName null and usedQuota -1, the same as calling
            // the constructor with id = 5. Changing a default in the constructor without changing
            // it here would make decoded and constructed objects differ.
            var price: Double? = 0.0
            var areaNumber: String? = ""
            var areaName: String? = ""
            var origin: String? = ""
            var priceLevel: String? = null
            var productNumber: String? = null
            var validityShort: String? = null
            var validityLong: String? = null
            var zoneName: String? = ""
            var originName: String? = ""
            var alternativeAreaNumber: String? = ""
            var extraAlternativeAreaNumber: String? = ""
            // Date-times start as null, so a missing date decodes as no date rather than as some
            // fixed time.
            var validFrom: DateTime? = null
            var validTo: DateTime? = null
            var qrCode: String? = ""
            var shortTrack: String? = ""
            var dateOfBirth: String? = ""
            var holder: String? = ""
            var gender: String? = ""
            var holders: List<Payer> = emptyList()
            var tariffAreas: List<String>? = emptyList()
            var routeAreas: List<RouteArea>? = emptyList()
            // -1 matches the constructor default for usedQuota. An explicit null in the input
            // replaces it with null, not with -1.
            var usedQuota: Int? = -1
            var authorizationNumber: String? = ""
            var zoneId: String? = ""
            var targetZoneName: String? = ""
            var targetZoneId: String? = ""
            var redeemedOn: DateTime? = null
            var destination: String? = null
            var destinationName: String? = null
            var ticketOnDeparture: TicketOnDeparture? = null
            var barcodeNameType: Int = 0

            // Formats that decode sequentially deliver every element in order
            if (input.decodeSequentially()) {
                // In sequential mode id is always read, so the MissingFieldException check after
                // decoding can only fire in the indexed branch below.
                id = input.decodeLongElement(desc, 0)
                // The previous value is null in this branch because each element is read exactly
                // once, in descriptor order, so there is nothing earlier to merge with.
                ticketName = input.decodeNullableSerializableElement(desc, 1, String.serializer(), null)
                price = input.decodeNullableSerializableElement(desc, 2, Double.serializer(), null)
                areaNumber = input.decodeNullableSerializableElement(desc, 3, String.serializer(), null)
                areaName = input.decodeNullableSerializableElement(desc, 4, String.serializer(), null)
                origin = input.decodeNullableSerializableElement(desc, 5, String.serializer(), null)
                priceLevel = input.decodeNullableSerializableElement(desc, 6, String.serializer(), null)
                productNumber = input.decodeNullableSerializableElement(desc, 7, String.serializer(), null)
                validityShort = input.decodeNullableSerializableElement(desc, 8, String.serializer(), null)
                validityLong = input.decodeNullableSerializableElement(desc, 9, String.serializer(), null)
                zoneName = input.decodeNullableSerializableElement(desc, 10, String.serializer(), null)
                originName = input.decodeNullableSerializableElement(desc, 11, String.serializer(), null)
                alternativeAreaNumber = input.decodeNullableSerializableElement(desc, 12, String.serializer(), null)
                extraAlternativeAreaNumber = input.decodeNullableSerializableElement(desc, 13, String.serializer(), null)
                validFrom = input.decodeNullableSerializableElement(desc, 14, Iso8601DateTimeSerializer, null)
                validTo = input.decodeNullableSerializableElement(desc, 15, Iso8601DateTimeSerializer, null)
                qrCode = input.decodeNullableSerializableElement(desc, 16, String.serializer(), null)
                shortTrack = input.decodeNullableSerializableElement(desc, 17, String.serializer(), null)
                dateOfBirth = input.decodeNullableSerializableElement(desc, 18, String.serializer(), null)
                holder = input.decodeNullableSerializableElement(desc, 19, String.serializer(), null)
                gender = input.decodeNullableSerializableElement(desc, 20, String.serializer(), null)
                // holders is read with the non-nullable call, which matches its descriptor entry;
                // it cannot be left null.
                holders = input.decodeSerializableElement(desc, 21, localSerializers[21] as KSerializer<List<Payer>>, null)
                tariffAreas = input.decodeNullableSerializableElement(desc, 22, localSerializers[22] as KSerializer<List<String>>, null)
                routeAreas = input.decodeNullableSerializableElement(desc, 23, localSerializers[23] as KSerializer<List<RouteArea>>, null)
                usedQuota = input.decodeNullableSerializableElement(desc, 24, Int.serializer(), null)
                authorizationNumber = input.decodeNullableSerializableElement(desc, 25, String.serializer(), null)
                zoneId = input.decodeNullableSerializableElement(desc, 26, String.serializer(), null)
                targetZoneName = input.decodeNullableSerializableElement(desc, 27, String.serializer(), null)
                targetZoneId = input.decodeNullableSerializableElement(desc, 28, String.serializer(), null)
                redeemedOn = input.decodeNullableSerializableElement(desc, 29, Iso8601DateTimeSerializer, null)
                destination = input.decodeNullableSerializableElement(desc, 30, String.serializer(), null)
                destinationName = input.decodeNullableSerializableElement(desc, 31, String.serializer(), null)
                ticketOnDeparture = input.decodeNullableSerializableElement(desc, 32, TicketOnDeparture.serializer(), null)
                // Index 33 is read last and ends the sequence. The order of these reads must match
                // the descriptor exactly, or values would be decoded with the wrong serializer.
                barcodeNameType = input.decodeIntElement(desc, 33)
            } else {
                // The indexed branch accepts elements in any order and in any subset. The format
                // returns each element's position until it reports DECODE_DONE, and every element
                // not returned keeps its starting value.
                loop@ while (true) {
                    // Any index other than DECODE_DONE and 0 to 33 ends decoding with
                    // UnknownFieldException. Whether unrecognised keys reach this point at all
                    // depends on the format's own settings.
                    when (val index = input.decodeElementIndex(desc)) {
                        CompositeDecoder.DECODE_DONE -> break@loop
                        0 -> id = input.decodeLongElement(desc, 0)
                        // Each element passes its current value in as the previous value. If a key
                        // appears twice, the assignment keeps the result of the later read.
                        1 -> ticketName = input.decodeNullableSerializableElement(desc, 1, String.serializer(), ticketName)
                        2 -> price = input.decodeNullableSerializableElement(desc, 2, Double.serializer(), price)
                        3 -> areaNumber = input.decodeNullableSerializableElement(desc, 3, String.serializer(), areaNumber)
                        4 -> areaName = input.decodeNullableSerializableElement(desc, 4, String.serializer(), areaName)
                        5 -> origin = input.decodeNullableSerializableElement(desc, 5, String.serializer(), origin)
                        6 -> priceLevel = input.decodeNullableSerializableElement(desc, 6, String.serializer(), priceLevel)
                        7 -> productNumber = input.decodeNullableSerializableElement(desc, 7, String.serializer(), productNumber)
                        8 -> validityShort = input.decodeNullableSerializableElement(desc, 8, String.serializer(), validityShort)
                        9 -> validityLong = input.decodeNullableSerializableElement(desc, 9, String.serializer(), validityLong)
                        10 -> zoneName = input.decodeNullableSerializableElement(desc, 10, String.serializer(), zoneName)
                        11 -> originName = input.decodeNullableSerializableElement(desc, 11, String.serializer(), originName)
                        12 -> alternativeAreaNumber = input.decodeNullableSerializableElement(desc, 12, String.serializer(), alternativeAreaNumber)
                        13 -> extraAlternativeAreaNumber = input.decodeNullableSerializableElement(desc, 13, String.serializer(), extraAlternativeAreaNumber)
                        14 -> validFrom = input.decodeNullableSerializableElement(desc, 14, Iso8601DateTimeSerializer, validFrom)
                        15 -> validTo = input.decodeNullableSerializableElement(desc, 15, Iso8601DateTimeSerializer, validTo)
                        16 -> qrCode = input.decodeNullableSerializableElement(desc, 16, String.serializer(), qrCode)
                        17 -> shortTrack = input.decodeNullableSerializableElement(desc, 17, String.serializer(), shortTrack)
                        18 -> dateOfBirth = input.decodeNullableSerializableElement(desc, 18, String.serializer(), dateOfBirth)
                        19 -> holder = input.decodeNullableSerializableElement(desc, 19, String.serializer(), holder)
                        20 -> gender = input.decodeNullableSerializableElement(desc, 20, String.serializer(), gender)
                        // holders passes its current list as the previous value through the
                        // non-nullable call, the same way the nullable elements around it do.
                        21 -> holders = input.decodeSerializableElement(desc, 21, localSerializers[21] as KSerializer<List<Payer>>, holders)
                        22 -> tariffAreas = input.decodeNullableSerializableElement(desc, 22, localSerializers[22] as KSerializer<List<String>>, tariffAreas)
                        23 -> routeAreas = input.decodeNullableSerializableElement(desc, 23, localSerializers[23] as KSerializer<List<RouteArea>>, routeAreas)
                        24 -> usedQuota = input.decodeNullableSerializableElement(desc, 24, Int.serializer(), usedQuota)
                        25 -> authorizationNumber = input.decodeNullableSerializableElement(desc, 25, String.serializer(), authorizationNumber)
                        26 -> zoneId = input.decodeNullableSerializableElement(desc, 26, String.serializer(), zoneId)
                        27 -> targetZoneName = input.decodeNullableSerializableElement(desc, 27, String.serializer(), targetZoneName)
                        28 -> targetZoneId = input.decodeNullableSerializableElement(desc, 28, String.serializer(), targetZoneId)
                        29 -> redeemedOn = input.decodeNullableSerializableElement(desc, 29, Iso8601DateTimeSerializer, redeemedOn)
                        30 -> destination = input.decodeNullableSerializableElement(desc, 30, String.serializer(), destination)
                        31 -> destinationName = input.decodeNullableSerializableElement(desc, 31, String.serializer(), destinationName)
                        32 -> ticketOnDeparture = input.decodeNullableSerializableElement(desc, 32, TicketOnDeparture.serializer(), ticketOnDeparture)
                        33 -> barcodeNameType = input.decodeIntElement(desc, 33)
                        else -> throw UnknownFieldException(index)
                    }
                }
            }
            // Closes the structure opened at the start. It runs once, after every element has been
            // read and before the instance is built.
            input.endStructure(desc)

            // The only check made after decoding is on id: a missing "Id" raises
            // MissingFieldException naming the descriptor's serial name. Every other property
            // takes whatever was decoded or its starting default.
            return OrderResultTicketDetail(
                id = id ?: throw MissingFieldException("Id", desc.serialName),
                ticketName = ticketName,
                price = price,
                areaNumber = areaNumber,
                areaName = areaName,
                origin = origin,
                priceLevel = priceLevel,
                productNumber = productNumber,
                validityShort = validityShort,
                validityLong = validityLong,
                zoneName = zoneName,
                originName = originName,
                alternativeAreaNumber = alternativeAreaNumber,
                extraAlternativeAreaNumber = extraAlternativeAreaNumber,
                validFrom = validFrom,
                validTo = validTo,
                qrCode = qrCode,
                shortTrack = shortTrack,
                dateOfBirth = dateOfBirth,
                holder = holder,
                gender = gender,
                holders = holders,
                tariffAreas = tariffAreas,
                routeAreas = routeAreas,
                usedQuota = usedQuota,
                authorizationNumber = authorizationNumber,
                zoneId = zoneId,
                targetZoneName = targetZoneName,
                targetZoneId = targetZoneId,
                redeemedOn = redeemedOn,
                destination = destination,
                destinationName = destinationName,
                ticketOnDeparture = ticketOnDeparture,
                barcodeNameType = barcodeNameType,
            )
        }

        /**
         * Opens the structure, lets writeSelf emit the elements and then closes it. writeSelf
         * neither begins nor ends a structure itself, so a caller that uses it directly must do
         * both around the call.
         */
        override fun serialize(encoder: Encoder, value: OrderResultTicketDetail) {
            val desc = descriptor
            val output = encoder.beginStructure(desc)
            writeSelf(value, output, desc)
            output.endStructure(desc)
        }

        // Elements that still hold their default value are written only when the format asks for defaults
        @Suppress("UNCHECKED_CAST")
        fun writeSelf(self: OrderResultTicketDetail, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // id is written every time, since it has no default to compare against.
            output.encodeLongElement(serialDesc, 0, self.id)
            // Each test pairs the format's shouldEncodeElementDefault with a comparison against
            // the constructor default. For ticketName that default is null, so a name that is not
            // null is always written.
            if (output.shouldEncodeElementDefault(serialDesc, 1) || self.ticketName != null) output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), self.ticketName)
            // For example, a price of 0.0 is left out unless defaults are requested. A null price
            // differs from 0.0 and is written as an explicit null, and decoding that null gives
            // back null rather than 0.0.
            if (output.shouldEncodeElementDefault(serialDesc, 2) || self.price != 0.0) output.encodeNullableSerializableElement(serialDesc, 2, Double.serializer(), self.price)
            // For fields whose default is "", an empty string is skipped but null is written, so a
            // null area number survives a round trip instead of turning back into "".
            if (output.shouldEncodeElementDefault(serialDesc, 3) || self.areaNumber != "") output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), self.areaNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.areaName != "") output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), self.areaName)
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.origin != "") output.encodeNullableSerializableElement(serialDesc, 5, String.serializer(), self.origin)
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.priceLevel != null) output.encodeNullableSerializableElement(serialDesc, 6, String.serializer(), self.priceLevel)
            if (output.shouldEncodeElementDefault(serialDesc, 7) || self.productNumber != null) output.encodeNullableSerializableElement(serialDesc, 7, String.serializer(), self.productNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 8) || self.validityShort != null) output.encodeNullableSerializableElement(serialDesc, 8, String.serializer(), self.validityShort)
            if (output.shouldEncodeElementDefault(serialDesc, 9) || self.validityLong != null) output.encodeNullableSerializableElement(serialDesc, 9, String.serializer(), self.validityLong)
            if (output.shouldEncodeElementDefault(serialDesc, 10) || self.zoneName != "") output.encodeNullableSerializableElement(serialDesc, 10, String.serializer(), self.zoneName)
            if (output.shouldEncodeElementDefault(serialDesc, 11) || self.originName != "") output.encodeNullableSerializableElement(serialDesc, 11, String.serializer(), self.originName)
            if (output.shouldEncodeElementDefault(serialDesc, 12) || self.alternativeAreaNumber != "") output.encodeNullableSerializableElement(serialDesc, 12, String.serializer(), self.alternativeAreaNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 13) || self.extraAlternativeAreaNumber != "") output.encodeNullableSerializableElement(serialDesc, 13, String.serializer(), self.extraAlternativeAreaNumber)
            // Date-times default to null, so any set date is written, always through the same ISO
            // 8601 serializer used for reading.
            if (output.shouldEncodeElementDefault(serialDesc, 14) || self.validFrom != null) output.encodeNullableSerializableElement(serialDesc, 14, Iso8601DateTimeSerializer, self.validFrom)
            if (output.shouldEncodeElementDefault(serialDesc, 15) || self.validTo != null) output.encodeNullableSerializableElement(serialDesc, 15, Iso8601DateTimeSerializer, self.validTo)
            if (output.shouldEncodeElementDefault(serialDesc, 16) || self.qrCode != "") output.encodeNullableSerializableElement(serialDesc, 16, String.serializer(), self.qrCode)
            if (output.shouldEncodeElementDefault(serialDesc, 17) || self.shortTrack != "") output.encodeNullableSerializableElement(serialDesc, 17, String.serializer(), self.shortTrack)
            if (output.shouldEncodeElementDefault(serialDesc, 18) || self.dateOfBirth != "") output.encodeNullableSerializableElement(serialDesc, 18, String.serializer(), self.dateOfBirth)
            if (output.shouldEncodeElementDefault(serialDesc, 19) || self.holder != "") output.encodeNullableSerializableElement(serialDesc, 19, String.serializer(), self.holder)
            if (output.shouldEncodeElementDefault(serialDesc, 20) || self.gender != "") output.encodeNullableSerializableElement(serialDesc, 20, String.serializer(), self.gender)
            // The list test uses equality, so any empty list counts as the default and is skipped,
            // not only the emptyList instance. The decoded object then gets emptyList back.
            if (output.shouldEncodeElementDefault(serialDesc, 21) || self.holders != emptyList<Payer>()) output.encodeSerializableElement(serialDesc, 21, childSerializers[21] as KSerializer<List<Payer>>, self.holders)
            // A null tariffAreas differs from the empty list and is written as an explicit null,
            // which decodes back to null.
            if (output.shouldEncodeElementDefault(serialDesc, 22) || self.tariffAreas != emptyList<String>()) output.encodeNullableSerializableElement(serialDesc, 22, childSerializers[22] as KSerializer<List<String>>, self.tariffAreas)
            if (output.shouldEncodeElementDefault(serialDesc, 23) || self.routeAreas != emptyList<RouteArea>()) output.encodeNullableSerializableElement(serialDesc, 23, childSerializers[23] as KSerializer<List<RouteArea>>, self.routeAreas)
            // usedQuota is skipped only when it is -1. A value of 0 is a real value and is
            // written.
            if (output.shouldEncodeElementDefault(serialDesc, 24) || self.usedQuota != -1) output.encodeNullableSerializableElement(serialDesc, 24, Int.serializer(), self.usedQuota)
            if (output.shouldEncodeElementDefault(serialDesc, 25) || self.authorizationNumber != "") output.encodeNullableSerializableElement(serialDesc, 25, String.serializer(), self.authorizationNumber)
            if (output.shouldEncodeElementDefault(serialDesc, 26) || self.zoneId != "") output.encodeNullableSerializableElement(serialDesc, 26, String.serializer(), self.zoneId)
            if (output.shouldEncodeElementDefault(serialDesc, 27) || self.targetZoneName != "") output.encodeNullableSerializableElement(serialDesc, 27, String.serializer(), self.targetZoneName)
            if (output.shouldEncodeElementDefault(serialDesc, 28) || self.targetZoneId != "") output.encodeNullableSerializableElement(serialDesc, 28, String.serializer(), self.targetZoneId)
            if (output.shouldEncodeElementDefault(serialDesc, 29) || self.redeemedOn != null) output.encodeNullableSerializableElement(serialDesc, 29, Iso8601DateTimeSerializer, self.redeemedOn)
            if (output.shouldEncodeElementDefault(serialDesc, 30) || self.destination != null) output.encodeNullableSerializableElement(serialDesc, 30, String.serializer(), self.destination)
            if (output.shouldEncodeElementDefault(serialDesc, 31) || self.destinationName != null) output.encodeNullableSerializableElement(serialDesc, 31, String.serializer(), self.destinationName)
            // ticketOnDeparture is written through its own serializer whenever it is set, since
            // its default is null.
            if (output.shouldEncodeElementDefault(serialDesc, 32) || self.ticketOnDeparture != null) output.encodeNullableSerializableElement(serialDesc, 32, TicketOnDeparture.serializer(), self.ticketOnDeparture)
            // barcodeNameType is a plain Int written with encodeIntElement, and it is skipped only
            // when it is 0, its constructor default.
            if (output.shouldEncodeElementDefault(serialDesc, 33) || self.barcodeNameType != 0) output.encodeIntElement(serialDesc, 33, self.barcodeNameType)
        }
    }
}
