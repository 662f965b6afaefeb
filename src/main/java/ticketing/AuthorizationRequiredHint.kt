/*
 * Holds a localized hint made of a required language and an optional title and text, and converts
 * it to and from any kotlinx.serialization format through a hand-written serializer. The
 * descriptor fixes element indices 0 to 2 for language, title and text. Both deserialize and
 * serialize address elements by those indices, so all three places must change together. The
 * companion's serializer() returns that object, so callers reach it through the usual companion
 * call.
 */
package ticketing

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.throwMissingFieldException

@Serializable(with = AuthorizationRequiredHint.AuthorizationRequiredHintSerializer::class)
data class AuthorizationRequiredHint(val language: String,
                                     val title: String? = null,
                                     val text: String? = null
){
    object AuthorizationRequiredHintSerializer: KSerializer<AuthorizationRequiredHint> {
        /**
         * The order of elements here sets the indices used below. Title and text are marked
         * optional, so a format may leave them out and decoding still succeeds.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.ticketing.AuthorizationRequiredHint"){
            element<String>("language", isOptional = false)
            element<String?>("title", isOptional = true)
            element<String?>("text", isOptional = true)
        }

        @OptIn(InternalSerializationApi::class)
        override fun deserialize(decoder: Decoder): AuthorizationRequiredHint {
            return decoder.decodeStructure(descriptor) {
                var language: String? = null
                var title: String? = null
                var text: String? = null

                // A format that returns true promises every element in declared order, so all
                // three are read in a row without asking for indices. Other formats go through the
                // index loop.
                if (decodeSequentially()) {
                    language = decodeStringElement(descriptor, 0)
                    title = decodeNullableSerializableElement(descriptor, 1, String.serializer())
                    text = decodeNullableSerializableElement(descriptor, 2, String.serializer())
                } else {
                    while (true) {
                        // Elements may arrive in any order or be absent. An absent title or text
                        // stays null, and an index outside 0 to 2 stops decoding with an
                        // exception.
                        when (val index = decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> break
                            0 -> language = decodeStringElement(descriptor, index)
                            1 -> title = decodeNullableSerializableElement(descriptor, index, String.serializer(), title)
                            2 -> text = decodeNullableSerializableElement(descriptor, index, String.serializer(), text)
                            else -> throw SerializationException("Unexpected index $index")
                        }
                    }
                }

                // language (element 0) has no default value
                if (language == null) {
                    // The first argument 0 marks no element as seen, and the mask 1 selects bit 0,
                    // so the exception reports language as missing.
                    throwMissingFieldException(0, 1, descriptor)
                }

                AuthorizationRequiredHint(
                    language = language!!,
                    title = title,
                    text = text
                )
            }
        }

        override fun serialize(encoder: Encoder, value: AuthorizationRequiredHint) {
            return encoder.encodeStructure(descriptor) {
                encodeStringElement(descriptor, 0, value.language)
                // When the format skips defaults, a null title is not written at all. Decoding
                // then restores null, so the value round-trips either way.
                if (shouldEncodeElementDefault(descriptor, 1) || value.title != null) {
                    encodeNullableSerializableElement(descriptor, 1, String.serializer(), value.title)
                }
                if (shouldEncodeElementDefault(descriptor, 2) || value.text != null) {
                    encodeNullableSerializableElement(descriptor, 2, String.serializer(), value.text)
                }
            }
        }
    }

    companion object{
        fun serializer() = AuthorizationRequiredHintSerializer
    }
}
