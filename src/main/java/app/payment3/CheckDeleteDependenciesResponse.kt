/*
 * Models the reply to a delete-dependency check as an ApiResponse with an optional
 * DeleteDependencies value and an optional ResponseError, both defaulting to null. It includes
 * equality, hashing and a kotlinx.serialization serializer. serialize wraps the companion's
 * writeSelf between beginStructure and endStructure, and deserialize reads elements by index into
 * locals before building the instance. Both elements are optional, so there is no presence mask
 * and no missing-field check: an absent element simply stays null. Dependencies is element 0 and
 * Error is element 1, and the descriptor, childSerializers, writeSelf and both decode paths all
 * share that order.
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
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import ticketing.http.ApiResponse
import http.ResponseError
import ticketing.shop.DeleteDependencies

/**
 * Both properties default to null, so an empty structure decodes to an instance with neither one
 * set.
 */
public class CheckDeleteDependenciesResponse(
    public val dependencies: DeleteDependencies? = null,
    override val error: ResponseError? = null,
) : ApiResponse {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is CheckDeleteDependenciesResponse) {
            return false
        }
        if (dependencies != other.dependencies) {
            return false
        }
        if (error != other.error) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // This is the standard 31-based combination with null counted as 0. Two instances with
        // both fields null each hash to 0 and also compare equal.
        var result = dependencies?.hashCode() ?: 0
        result = 31 * result + (error?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Response(dependencies=$dependencies, error=$error)"
    }

    public companion object {
        public fun serializer(): KSerializer<CheckDeleteDependenciesResponse> =
            CheckDeleteDependenciesResponseSerializer

        public fun writeSelf(
            self: CheckDeleteDependenciesResponse,
            output: CompositeEncoder,
            serialDesc: SerialDescriptor,
        ) {
            // A null dependencies value matches its default and is left out, unless the encoder is
            // set to write defaults.
            if (output.shouldEncodeElementDefault(serialDesc, 0)
                || self.dependencies != null
            ) {
                output.encodeNullableSerializableElement(serialDesc, 0,
                    DeleteDependencies.serializer(),
                    self.dependencies)
            }
            // The same rule applies to error. With default settings, an instance with both fields
            // null encodes as an empty structure.
            if (output.shouldEncodeElementDefault(serialDesc, 1)
                || self.error != null
            ) {
                output.encodeNullableSerializableElement(serialDesc, 1,
                    ResponseError.serializer(),
                    self.error)
            }
        }
    }

    public object CheckDeleteDependenciesResponseSerializer :
        GeneratedSerializer<CheckDeleteDependenciesResponse> {
        override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor("net.belteria.ticketing.http.model.shop.CheckDeleteDependencies.Response",
                this, 2).apply {
                // Both elements are marked optional, which is why deserialize needs no presence
                // check.
                addElement("Dependencies", true)
                addElement("Error", true)
            }

        override fun childSerializers(): Array<KSerializer<*>> {
            // Both entries are wrapped with nullable because either element may be null in the
            // input.
            return arrayOf(DeleteDependencies.serializer().nullable, ResponseError.serializer().nullable)
        }

        @Suppress("DuplicatedCode")
        override fun deserialize(decoder: Decoder): CheckDeleteDependenciesResponse {
            val compositeDecoder = decoder.beginStructure(descriptor)
            var dependencies: DeleteDependencies? = null
            var error: ResponseError? = null
            // Sequential mode reads both elements in order and passes null as the previous value,
            // since nothing has been decoded yet.
            if (compositeDecoder.decodeSequentially()) {
                dependencies = compositeDecoder.decodeNullableSerializableElement(descriptor, 0,
                    DeleteDependencies.serializer(), null)
                error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1,
                    ResponseError.serializer(), null)
            } else {
                var decodeCompleted = false
                while (!decodeCompleted) {
                    when (val elementIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                        CompositeDecoder.DECODE_DONE -> {
                            decodeCompleted = true
                        }
                        0 -> {
                            // The value already held is passed as the previous value. It is null
                            // the first time and the earlier result if the key repeats.
                            dependencies = compositeDecoder.decodeNullableSerializableElement(descriptor, 0,
                                DeleteDependencies.serializer(), dependencies)
                        }
                        1 -> {
                            error = compositeDecoder.decodeNullableSerializableElement(descriptor, 1,
                                ResponseError.serializer(), error)
                        }
                        else -> {
                            // Indices above 1 are not declared by the descriptor, so decoding
                            // stops.
                            throw UnknownFieldException(elementIndex)
                        }
                    }
                }
            }
            // The structure is closed before the instance is built. With no required elements,
            // nothing is checked afterwards.
            compositeDecoder.endStructure(descriptor)

            return CheckDeleteDependenciesResponse(
                dependencies = dependencies,
                error = error,
            )
        }

        override fun serialize(encoder: Encoder, value: CheckDeleteDependenciesResponse) {
            val compositeEncoder = encoder.beginStructure(descriptor)
            writeSelf(value, compositeEncoder, descriptor)
            compositeEncoder.endStructure(descriptor)
        }
    }
}
