/*
 * Models the reply to a device id refresh as an ApiResponse with a success flag defaulting to
 * false and a required but nullable ResponseError, plus equality, hashing and a
 * kotlinx.serialization serializer. Like the payload, it carries UpperCaseApi both on the class
 * and, through pushClassAnnotation, on the serial descriptor, while its element names stay lower
 * case. serialize calls the companion's writeSelf between beginStructure and endStructure.
 * deserialize reads success and error by index, marks each in a bit mask, and fails when error
 * never arrived. The companion is declared after the serializer object, and serializer() returns
 * that object's own type.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.payment3

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.throwMissingFieldException
import ticketing.http.ApiResponse
import http.ResponseError
import ticketing.UpperCaseApi

@UpperCaseApi
internal class RefreshDeviceIdResponse(val success: Boolean = false, override val error: ResponseError?) :
    ApiResponse {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RefreshDeviceIdResponse) return false

        if (success != other.success) return false
        if (error != other.error) return false

        return true
    }

    /**
     * Example: success = false (Boolean hash 1237) with error = null gives 1237 * 31 + 0 = 38347.
     */
    override fun hashCode(): Int {
        var result = success.hashCode()
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }


    override fun toString(): String {
        return "Response(success=$success, error=$error)"
    }

    object RefreshDeviceIdResponseSerializer : GeneratedSerializer<RefreshDeviceIdResponse> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.http.model.shop.RefreshDeviceId.Response",
                this, 2).apply {
                // success is optional with a default of false. error is required even though its
                // value may be null.
                addElement("success", true)
                addElement("error", false)
                pushClassAnnotation(UpperCaseApi())
            }

        override fun childSerializers(): Array<KSerializer<*>> {
            // In index order: a Boolean for success, then a nullable ResponseError for error.
            return arrayOf(BooleanSerializer, ResponseError.serializer().nullable)
        }

        @Suppress("DuplicatedCode")
        override fun deserialize(decoder: Decoder): RefreshDeviceIdResponse {
            val compositeDecoder = decoder.beginStructure(descriptor)
            var success = false
            var error: ResponseError? = null
            // Bit value 1 means success was read and bit value 2 means error was read. Only the
            // error bit is checked later.
            var seen = 0
            // Sequential mode delivers both elements in order, so the mask becomes 3 at once.
            if (compositeDecoder.decodeSequentially()) {
                success = compositeDecoder.decodeBooleanElement(descriptor, 0)
                error = compositeDecoder.decodeNullableSerializableElement(descriptor,
                    1,
                    ResponseError.serializer(),
                    null)
                seen = 3
            } else {
                var decodeCompleted = false
                while (!decodeCompleted) {
                    when (val elementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> {
                            decodeCompleted = true
                        }
                        0 -> {
                            success = compositeDecoder.decodeBooleanElement(descriptor, 0)
                            seen = seen or 1
                        }
                        1 -> {
                            // The error decoded so far is passed as the previous value if the key
                            // appears again.
                            error = compositeDecoder.decodeNullableSerializableElement(descriptor,
                                1,
                                ResponseError.serializer(),
                                error)
                            seen = seen or 2
                        }
                        else -> {
                            // Indices other than 0 and 1 are not declared, so decoding stops.
                            throw UnknownFieldException(elementIndex)
                        }
                    }
                }
            }
            compositeDecoder.endStructure(descriptor)
            // The error element has no default value and must be present
            if (2 != (seen and 2)) {
                // Example: input with only success set to true gives seen = 1, and 1 and 2 = 0, so
                // this throws for error. Input with only a null error gives seen = 2 and yields
                // success = false.
                throwMissingFieldException(seen, 2, descriptor)
            }

            return RefreshDeviceIdResponse(
                success = success,
                error = error,
            )
        }

        override fun serialize(encoder: Encoder, value: RefreshDeviceIdResponse) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            writeSelf(value, compositeEncoder, descriptor)
            compositeEncoder.endStructure(descriptor)
        }
    }

    companion object {
        fun serializer() = RefreshDeviceIdResponseSerializer

        fun writeSelf(self: RefreshDeviceIdResponse, output: CompositeEncoder, serialDesc: SerialDescriptor) {
            // success is left out while it is false unless defaults are requested, which matches
            // its optional flag in the descriptor.
            if (output.shouldEncodeElementDefault(serialDesc, 0)
                || self.success
            ) {
                output.encodeBooleanElement(serialDesc, 0, self.success)
            }
            // error is always written, null included, so the output can be read back by
            // deserialize, which requires it.
            output.encodeNullableSerializableElement(serialDesc,
                1,
                ResponseError.serializer(),
                self.error)
        }
    }
}
