@file:OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)

package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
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
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.throwMissingFieldException

/**
 * The hand-written Serializer below handles this class. Element indices 0–8 follow the constructor
 * order. The descriptor, childSerializers, writeSelf and the seen1 bit positions must all stay in
 * that same order.
 */
@Serializable(with = CheckInResponse.Serializer::class)
data class CheckInResponse(
    val qrCode : String,
    val tripId : String,
    val validFrom : DateTime,
    val validTo : DateTime,
    val holder : String? = null,
    val dob : String? = null,
    val gender : String? = null,
    val tariffScopeArea: String,
    val tariffScope: List<String>
) {
    // Deserialization constructor: fails on missing required fields, absent optional ones become null
    constructor(
        seen1: Int,
        qrCode: String?,
        tripId: String?,
        validFrom: DateTime?,
        validTo: DateTime?,
        holder: String?,
        dob: String?,
        gender: String?,
        tariffScopeArea: String?,
        tariffScope: List<String>?,
        serializationConstructorMarker: SerializationConstructorMarker?
    ) : this(
        qrCode.also {
            // 0x18f sets bits 0–3, 7 and 8, which are the six required fields. Example: a body
            // without TariffScope gives seen1 0xFF, and 0xFF and 0x18f is 0x8F, not 0x18F, so this
            // throws. The check sits inside also on the first argument so that it runs before any
            // !! below. Without that, a missing field would show up as a NullPointerException
            // instead.
            if (0x18f != (seen1 and 0x18f)) {
                throwMissingFieldException(seen1, 0x18f, Serializer.descriptor)
            }
        }!!,
        tripId!!,
        validFrom!!,
        validTo!!,
        if ((seen1 and 0x10) == 0) null else holder,
        if ((seen1 and 0x20) == 0) null else dob,
        if ((seen1 and 0x40) == 0) null else gender,
        tariffScopeArea!!,
        tariffScope!!
    )

    /**
     * This replaces the data class text, and the output starts with "Response", not the class
     * name.
     */
    override fun toString(): String =
        "Response(qrCode=$qrCode, tripId=$tripId, validFrom=$validFrom, validTo=$validTo, holder=$holder" +
            ", dob=$dob, gender=$gender, tariffScopeArea=$tariffScopeArea, tariffScope=$tariffScope)"

    object Serializer : GeneratedSerializer<CheckInResponse> {
        /**
         * Element names are the keys on the wire. The second argument marks an element optional,
         * which is true only for Holder, Dob and Gender.
         */
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor(
                "net.belteria.cibo.http.models.CheckIn.Response",
                this,
                9
            ).apply {
                addElement("QrCode", false)
                addElement("TripId", false)
                addElement("ValidFrom", false)
                addElement("ValidTo", false)
                addElement("Holder", true)
                addElement("Dob", true)
                addElement("Gender", true)
                addElement("TariffScopeArea", false)
                addElement("TariffScope", false)
            }

        /**
         * Must match the descriptor's index order. Element 8 uses the shared list serializer.
         */
        override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
            String.serializer(),
            String.serializer(),
            Iso8601DateTimeSerializer,
            Iso8601DateTimeSerializer,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer(),
            serializerClassImpl
        )

        /**
         * Delegates to writeSelf so each element is written in one place only.
         */
        override fun serialize(encoder: Encoder, value: CheckInResponse) {
            val output = encoder.beginStructure(descriptor)
            CheckInResponse.writeSelf(value, output, descriptor)
            output.endStructure(descriptor)
        }

        override fun deserialize(decoder: Decoder): CheckInResponse {
            var seen1: Int
            var qrCode: String?
            var tripId: String?
            var validFrom: DateTime?
            var validTo: DateTime?
            var holder: String?
            var dob: String?
            var gender: String?
            var tariffScopeArea: String?
            var tariffScope: List<String>?
            val input = decoder.beginStructure(descriptor)
            // A sequential decoder delivers every element in index order, so all nine are read
            // without looking up indices.
            if (input.decodeSequentially()) {
                qrCode = input.decodeStringElement(descriptor, 0)
                tripId = input.decodeStringElement(descriptor, 1)
                validFrom = input.decodeSerializableElement(
                    descriptor, 2, Iso8601DateTimeSerializer, null
                )
                validTo = input.decodeSerializableElement(
                    descriptor,
                    3,
                    Iso8601DateTimeSerializer,
                    null
                )
                holder = input.decodeNullableSerializableElement(
                    descriptor, 4, String.serializer(), null
                )
                dob = input.decodeNullableSerializableElement(
                    descriptor, 5, String.serializer(), null
                )
                gender = input.decodeNullableSerializableElement(
                    descriptor, 6, String.serializer(), null
                )
                tariffScopeArea = input.decodeStringElement(descriptor, 7)
                tariffScope = input.decodeSerializableElement(
                    descriptor, 8, CheckInResponse.serializerClassImpl, null
                )
                // 511 is 0x1FF, all nine bits set, so the constructor's required-field check
                // always passes on this path.
                seen1 = 511
            } else {
                var qrCodeTariffScope = null as List<String>?
                var qrCodeTariffScopeArea = null as String?
                var qrCodeGender = null as String?
                var qrCodeDob = null as String?
                var qrCodeHolder = null as String?

                var qrCodeTo = null as DateTime?
                var qrCodeFrom = null as DateTime?

                var qrCodeTripId = null as String?
                var qrCodeQrCode = null as String?
                var observedAttributes = 0
                var inputBEndPlugin = true
                // Keys may arrive in any order. The loop runs until decodeElementIndex returns -1,
                // meaning no elements are left.
                while (inputBEndPlugin) {

                    // An index outside 0–8 throws UnknownFieldException. Whether unknown keys
                    // reach this point depends on the format's settings.
                    when (val inputIdx = input.decodeElementIndex(descriptor)) {
                        -1 -> {
                            inputBEndPlugin = false
                        }
                        0 -> {
                            qrCodeQrCode = input.decodeStringElement(descriptor, 0)
                            // Each branch sets the bit for its own index. The constructor reads
                            // these bits to find missing required fields and to turn absent
                            // optional ones into null.
                            observedAttributes = observedAttributes or 0x00000001
                        }
                        1 -> {
                            qrCodeTripId = input.decodeStringElement(descriptor, 1)
                            observedAttributes = observedAttributes or 0x00000002
                        }
                        2 -> {
                            qrCodeFrom = input.decodeSerializableElement(
                                descriptor, 2, Iso8601DateTimeSerializer, qrCodeFrom
                            )
                            observedAttributes = observedAttributes or 0x00000004
                        }
                        3 -> {
                            qrCodeTo = input.decodeSerializableElement(descriptor, 3, Iso8601DateTimeSerializer, qrCodeTo)
                            observedAttributes = observedAttributes or 0x00000008
                        }
                        4 -> {
                            qrCodeHolder = input.decodeNullableSerializableElement(
                                descriptor,
                                4,
                                String.serializer(),
                                qrCodeHolder
                            )
                            observedAttributes = observedAttributes or 0x00000010
                        }
                        5 -> {
                            qrCodeDob = input.decodeNullableSerializableElement(
                                descriptor,
                                5,
                                String.serializer(),
                                qrCodeDob
                            )
                            observedAttributes = observedAttributes or 0x00000020
                        }
                        6 -> {
                            qrCodeGender = input.decodeNullableSerializableElement(
                                descriptor,
                                6,
                                String.serializer(),
                                qrCodeGender
                            )
                            observedAttributes = observedAttributes or 0x00000040
                        }
                        7 -> {
                            qrCodeTariffScopeArea = input.decodeStringElement(descriptor, 7)
                            observedAttributes = observedAttributes or 0x00000080
                        }
                        8 -> {
                            qrCodeTariffScope = input.decodeSerializableElement(
                                descriptor,
                                8,
                                CheckInResponse.serializerClassImpl,
                                qrCodeTariffScope
                            )
                            observedAttributes = observedAttributes or 0x00000100
                        }
                        else -> throw UnknownFieldException(inputIdx)
                    }
                }

                seen1 = observedAttributes
                dob = qrCodeDob
                tripId = qrCodeTripId
                tariffScopeArea = qrCodeTariffScopeArea
                tariffScope = qrCodeTariffScope
                holder = qrCodeHolder
                gender = qrCodeGender
                qrCode = qrCodeQrCode
                validFrom = qrCodeFrom
                validTo = qrCodeTo
            }
            // The structure is closed before construction, so a missing-field error is raised only
            // after the whole object has been read.
            input.endStructure(descriptor)
            return CheckInResponse(
                seen1,
                qrCode,
                tripId,
                validFrom,
                validTo,
                holder,
                dob,
                gender,
                tariffScopeArea,
                tariffScope,
                null
            )
        }
    }

    companion object {

        /**
         * A single list serializer is shared by childSerializers, deserialize and writeSelf.
         */
        private val serializerClassImpl = ListSerializer(String.serializer())
        fun serializer(): KSerializer<CheckInResponse> {
            return CheckInResponse.Serializer
        }

        fun writeSelf(self: CheckInResponse, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            output.encodeStringElement(serialDesc, 0, self.qrCode)
            output.encodeStringElement(serialDesc, 1, self.tripId)
            output.encodeSerializableElement(
                serialDesc,
                2,
                Iso8601DateTimeSerializer,
                self.validFrom
            )
            output.encodeSerializableElement<DateTime>(
                serialDesc,
                3,
                Iso8601DateTimeSerializer,
                self.validTo
            )
            // Optional fields are written only when non-null or when the encoder asks for
            // defaults. By default a null holder is therefore left out rather than written as
            // null.
            if (output.shouldEncodeElementDefault(serialDesc, 4) || self.holder != null) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    4,
                    String.serializer(),
                    self.holder
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 5) || self.dob != null) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    5,
                    String.serializer(),
                    self.dob
                )
            }
            if (output.shouldEncodeElementDefault(serialDesc, 6) || self.gender != null) {
                output.encodeNullableSerializableElement(
                    serialDesc,
                    6,
                    String.serializer(),
                    self.gender
                )
            }
            // Required fields are always written, even an empty tariffScope list.
            output.encodeStringElement(serialDesc, 7, self.tariffScopeArea)
            output.encodeSerializableElement(
                serialDesc,
                8,
                CheckInResponse.serializerClassImpl,
                self.tariffScope
            )
        }
    }
}
