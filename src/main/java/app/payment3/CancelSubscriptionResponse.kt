/*
 * Models the reply to a subscription cancellation as an ApiResponse that carries a success flag
 * and a nullable error, with value equality, hashing and a kotlinx.serialization serializer.
 * serialize opens a structure on the descriptor, hands element writing to the companion's
 * writeSelf, and then closes the structure. deserialize reads the same two elements by index and
 * records in a bit mask which ones arrived. The element order set by the descriptor (Success at 0,
 * Error at 1) has to match childSerializers, writeSelf and both decode paths.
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

/**
 * success defaults to false and may be left out of the input. error has no default, so callers and
 * the decoder must always supply it, even when it is null.
 */
public class CancelSubscriptionResponse(
    public val success: Boolean = false,
    override val error: ResponseError?,
) : ApiResponse {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CancelSubscriptionResponse) {
            return false
        }
        if (success != other.success) {
            return false
        }
        if (error != other.error) {
            return false
        }
        return true
    }

    /**
     * This is the usual 31-based combination with null counted as 0. For example, success = true
     * (Boolean hash 1231) with error = null gives 1231 * 31 + 0 = 38161.
     */
    override fun hashCode(): Int {
        val result = success.hashCode() * 31
        return result + (error?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "Response(success=$success, error=$error)"
    }

    public companion object {
        public fun serializer(): KSerializer<CancelSubscriptionResponse> =
            CancelSubscriptionResponseSerializer

        public fun writeSelf(
            self: CancelSubscriptionResponse,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // success is skipped while it equals its default false, unless the encoder asks for
            // defaults. A true value is always written.
            if (output.shouldEncodeElementDefault(serialDesc, 0) || self.success) {
                output.encodeBooleanElement(serialDesc, 0, self.success)
            }
            // error is written every time, null included, because the descriptor marks it required
            // and deserialize rejects input that lacks it.
            output.encodeNullableSerializableElement(serialDesc, 1, ResponseError.serializer(),
                self.error)
        }
    }

    public object CancelSubscriptionResponseSerializer :
        GeneratedSerializer<CancelSubscriptionResponse> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.http.model.shop.CancelSubscriptionRequest.Response",
                this, 2).apply {
                // The second argument marks the element optional. An absent Success stays false,
                // while Error must be present.
                addElement("Success", true)
                addElement("Error", false)
            }

        override fun childSerializers(): Array<KSerializer<*>> {
            // The order must match the element indices: a Boolean at index 0 and a nullable
            // ResponseError at index 1.
            return arrayOf(BooleanSerializer, ResponseError.serializer().nullable)
        }

        @Suppress("DuplicatedCode")
        override fun deserialize(decoder: Decoder): CancelSubscriptionResponse {
            val compositeDecoder = decoder.beginStructure(descriptor)
            var success = false
            var error: ResponseError? = null
            // Bit value 1 records that success was read and bit value 2 that error was read. Only
            // the error bit is checked afterwards.
            var seen = 0
            // In sequential mode the decoder supplies every element in index order. Both are
            // therefore read directly and the mask is set to 3 without calling decodeElementIndex.
            if (compositeDecoder.decodeSequentially()) {
                success = compositeDecoder.decodeBooleanElement(descriptor, 0)
                error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1,
                    ResponseError.serializer(), null)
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
                            // The value read so far is passed as the previous value, so a repeated
                            // Error key hands the earlier result to the serializer.
                            error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1,
                                ResponseError.serializer(), error)
                            seen = seen or 2
                        }
                        else -> {
                            // Any index outside the two declared elements stops decoding.
                            throw UnknownFieldException(elementIndex)
                        }
                    }
                }
            }
            compositeDecoder.endStructure(descriptor)
            // The error element has no default value and must be present
            if (2 != (seen and 2)) {
                // Example: input that carries only Success gives seen = 1, and 1 and 2 = 0, so
                // this throws for the error element. Input with only Error gives seen = 2, which
                // passes with success = false.
                throwMissingFieldException(seen, 2, descriptor)
            }

            return CancelSubscriptionResponse(
                success = success,
                error = error,
            )
        }

        override fun serialize(encoder: Encoder, value: CancelSubscriptionResponse) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            writeSelf(value, compositeEncoder, descriptor)
            compositeEncoder.endStructure(descriptor)
        }
    }
}
