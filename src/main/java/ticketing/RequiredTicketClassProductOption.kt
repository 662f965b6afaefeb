/*
 * Holds a list of available ticket classes, an initial and a current TicketClass value, and a set
 * of flags, implements ProductOption over them, and serializes the whole through a hand-written
 * serializer. The key and flags have defaults, and the serializer repeats those defaults in two
 * places besides the constructor: the starting values in deserialize, and the comparisons in
 * serialize that decide whether to omit an element. Keeping all three in step lets an element left
 * out on write come back with the same value on read. Only availableTicketClasses has no default,
 * and it must appear in every encoded form.
 */
package ticketing

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.encoding.decodeStructure
import kotlinx.serialization.encoding.encodeStructure
import kotlinx.serialization.internal.throwMissingFieldException

@Serializable(with = RequiredTicketClassProductOption.RequiredTicketClassProductOptionSerializer::class)
data class RequiredTicketClassProductOption(
    override val optionKey: String = "RequiredTicketClass",
    override val optionSubType: String = "",
    override val isVisible: Boolean = true,
    override val isFixed: Boolean = false,
    override val isOptional: Boolean = false,
    override var isEnabled: Boolean = true,
    val availableTicketClasses: List<TicketClass>,
    override val initialData: TicketClass? = null,
    override var actualData: TicketClass? = null
): ProductOption {
    /**
     * The value is only cast. Null clears the current choice, a TicketClass replaces it, and any
     * other type throws ClassCastException.
     */
    override fun setActualData(value: Any?) {
        actualData = value as TicketClass?
    }

    /**
     * Reads actualData on each access, so it follows later calls to setActualData rather than
     * keeping the value from construction.
     */
    val actualTicketClass: TicketClass?
        get() = actualData


    // The serialization plugin gives the companion a serializer() that returns the hand-written
    // object, so callers keep using RequiredTicketClassProductOption.serializer().
    companion object

    object RequiredTicketClassProductOptionSerializer: KSerializer<RequiredTicketClassProductOption> {
        /**
         * Indices 0 to 8 follow the constructor order and are shared by deserialize and serialize.
         * Element 6 is the only one not marked optional.
         */
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.ticketing.RequiredTicketClassProductOption"){
            element<String>("optionKey", isOptional = true)
            element<String>("optionSubType", isOptional = true)
            element<Boolean>("isVisible", isOptional = true)
            element<Boolean>("isFixed", isOptional = true)
            element<Boolean>("isOptional", isOptional = true)
            element<Boolean>("isEnabled", isOptional = true)
            element<List<TicketClass>>("availableTicketClasses")
            element<TicketClass?>("initialData", isOptional = true)
            element<TicketClass?>("actualData", isOptional = true)
        }

        @OptIn(InternalSerializationApi::class)
        override fun deserialize(decoder: Decoder): RequiredTicketClassProductOption {
            return decoder.decodeStructure(descriptor) {
                // These starting values must equal the constructor defaults, because serialize
                // omits an element whenever it equals its default. For example, if optionKey
                // started empty here, an option encoded with the default key would decode with an
                // empty key.
                var optionKey: String = "RequiredTicketClass"
                var optionSubType: String = ""
                var isVisible: Boolean = true
                var isFixed: Boolean = false
                var isOptional: Boolean = false
                var isEnabled: Boolean = true
                var availableTicketClasses: List<TicketClass>? = null
                var initialData: TicketClass? = null
                var actualData: TicketClass? = null

                // In this branch every element, optional or not, is read in declared order, so all
                // the starting values above are overwritten.
                if (decodeSequentially()) {
                    optionKey = decodeStringElement(descriptor, 0)
                    optionSubType = decodeStringElement(descriptor, 1)
                    isVisible = decodeBooleanElement(descriptor, 2)
                    isFixed = decodeBooleanElement(descriptor, 3)
                    isOptional = decodeBooleanElement(descriptor, 4)
                    isEnabled = decodeBooleanElement(descriptor, 5)
                    availableTicketClasses = decodeSerializableElement(descriptor, 6, ListSerializer(TicketClass.serializer()))
                    initialData = decodeNullableSerializableElement(descriptor, 7, TicketClass.serializer())
                    actualData = decodeNullableSerializableElement(descriptor, 8, TicketClass.serializer())
                } else {
                    while (true) {
                        // Elements that never appear keep their starting values. For example,
                        // input holding only availableTicketClasses and isFixed yields an option
                        // with isFixed taken from the input and every other field at its default.
                        when (val index = decodeElementIndex(descriptor)) {
                            CompositeDecoder.DECODE_DONE -> break
                            0 -> optionKey = decodeStringElement(descriptor, index)
                            1 -> optionSubType = decodeStringElement(descriptor, index)
                            2 -> isVisible = decodeBooleanElement(descriptor, index)
                            3 -> isFixed = decodeBooleanElement(descriptor, index)
                            4 -> isOptional = decodeBooleanElement(descriptor, index)
                            5 -> isEnabled = decodeBooleanElement(descriptor, index)
                            6 -> availableTicketClasses = decodeSerializableElement(descriptor, index, ListSerializer(TicketClass.serializer()), availableTicketClasses)
                            7 -> initialData = decodeNullableSerializableElement(descriptor, index, TicketClass.serializer(), initialData)
                            8 -> actualData = decodeNullableSerializableElement(descriptor, index, TicketClass.serializer(), actualData)
                            else -> throw SerializationException("Unexpected index $index")
                        }
                    }
                }

                // availableTicketClasses (element 6) has no default value
                if (availableTicketClasses == null) {
                    // 0x40 is 1 shl 6, the bit for element 6. The first argument 0 marks no
                    // element as seen, so the exception reports availableTicketClasses as missing.
                    throwMissingFieldException(0, 0x40, descriptor)
                }

                RequiredTicketClassProductOption(
                    optionKey = optionKey,
                    optionSubType = optionSubType,
                    isVisible = isVisible,
                    isFixed = isFixed,
                    isOptional = isOptional,
                    isEnabled = isEnabled,
                    availableTicketClasses = availableTicketClasses!!,
                    initialData = initialData,
                    actualData = actualData
                )
            }
        }

        override fun serialize(encoder: Encoder, value: RequiredTicketClassProductOption) {
            return encoder.encodeStructure(descriptor) {
                // Each optional element is written only when the format asks for defaults or the
                // value differs from its default. For isVisible that means writing it when false,
                // and for isFixed when true.
                if (shouldEncodeElementDefault(descriptor, 0) || value.optionKey != "RequiredTicketClass") {
                    encodeStringElement(descriptor, 0, value.optionKey)
                }
                if (shouldEncodeElementDefault(descriptor, 1) || value.optionSubType != "") {
                    encodeStringElement(descriptor, 1, value.optionSubType)
                }
                if (shouldEncodeElementDefault(descriptor, 2) || !value.isVisible) {
                    encodeBooleanElement(descriptor, 2, value.isVisible)
                }
                if (shouldEncodeElementDefault(descriptor, 3) || value.isFixed) {
                    encodeBooleanElement(descriptor, 3, value.isFixed)
                }
                if (shouldEncodeElementDefault(descriptor, 4) || value.isOptional) {
                    encodeBooleanElement(descriptor, 4, value.isOptional)
                }
                if (shouldEncodeElementDefault(descriptor, 5) || !value.isEnabled) {
                    encodeBooleanElement(descriptor, 5, value.isEnabled)
                }
                // Always written, because decoding fails without this element.
                encodeSerializableElement(descriptor, 6, ListSerializer(TicketClass.serializer()), value.availableTicketClasses)
                if (shouldEncodeElementDefault(descriptor, 7) || value.initialData != null) {
                    encodeNullableSerializableElement(descriptor, 7, TicketClass.serializer(), value.initialData)
                }
                // actualData can change through setActualData after construction, so the choice
                // that is current at the moment of encoding is the one written.
                if (shouldEncodeElementDefault(descriptor, 8)|| value.actualData != null) {
                    encodeNullableSerializableElement(descriptor, 8, TicketClass.serializer(), value.actualData)
                }
            }
        }
    }

}
