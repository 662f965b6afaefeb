package encoding

import serialization.descriptor.SerialDescriptor
import modules.SerializersModule
import serialization.SerializationStrategy

/**
 * The central interface of an encoding API which encodes data into underlying format in streaming fashion.
 * For complex data structures it delegates serialization to the appropriate encoder calls on the
 * provided [SerializationStrategy].
 */
interface Encoder {
    //region Primitives
    /**
     * Encodes primitive [Boolean] value [value].
     */
    public fun encodeBoolean(value: Boolean): Unit

    /**
     * Encodes primitive [Byte] value [value].
     */
    public fun encodeByte(value: Byte): Unit

    /**
     * Encodes primitive [Short] value [value].
     */
    public fun encodeShort(value: Short): Unit

    /**
     * Encodes primitive [Int] value [value].
     */
    public fun encodeInt(value: Int): Unit

    /**
     * Encodes primitive [Long] value [value].
     */
    public fun encodeLong(value: Long): Unit

    /**
     * Encodes primitive [Float] value [value].
     */
    public fun encodeFloat(value: Float): Unit

    /**
     * Encodes primitive [Double] value [value].
     */
    public fun encodeDouble(value: Double): Unit

    /**
     * Encodes primitive [Char] value [value].
     */
    public fun encodeChar(value: Char): Unit

    /**
     * Encodes primitive [String] value [value].
     */
    public fun encodeString(value: String): Unit

    /**
     * Encodes Kotlin's enum [enumDescriptor] value with the given [index].
     */
    public fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int)

    /**
     * Returns [Encoder] for encoding an underlying type
     * of a value class with serial [descriptor].
     */
    public fun encodeInline(descriptor: SerialDescriptor): Encoder

    /**
     * Encodes a tag denoting that a value of nullable type is present.
     * Followed by a call to [encodeSerializableValue].
     */
    public fun encodeNotNullMark(): Unit {}

    /**
     * Encodes a tag denoting that value of nullable type is 'null'.
     */
    public fun encodeNull(): Unit

    //endregion

    /**
     * Encodes a primitive or non-primitive element described by the [serializer] with the given [value].
     */
    public fun <T> encodeSerializableValue(serializer: SerializationStrategy<T>, value: T): Unit {
        // Default hands control to the serializer, which calls back into this encoder's primitive
        // or structure methods. Formats override this to intercept particular values.
        serializer.serialize(this, value)
    }

    /**
     * Encodes a value of nullable type: 'null' is written with [encodeNull], any other value
     * is preceded by [encodeNotNullMark] and then passed to [encodeSerializableValue].
     */
    public fun <T : Any> encodeNullableSerializableValue(serializer: SerializationStrategy<T>, value: T?) {
        // A serializer with a nullable descriptor handles null itself
        if (serializer.descriptor.isNullable) {
            // The cast only changes the static type. A nullable descriptor means the serializer
            // accepts null, so the value goes through unchanged.
            @Suppress("UNCHECKED_CAST")
            encodeSerializableValue(serializer as SerializationStrategy<T?>, value)
            // Returning here skips the null and not-null tags below. The nullable serializer
            // writes its own marking, and tagging here too would mark the value twice.
            return
        }
        // For null, only the null tag is written. The serializer is never called, so a
        // non-nullable serializer never receives null.
        if (value == null) encodeNull()
        else {
            // The tag must come before the value so a decoder can tell present from null before
            // reading further. The default implementation writes nothing.
            encodeNotNullMark()
            // Here value is smart-cast to T, matching the non-nullable serializer.
            encodeSerializableValue(serializer, value)
        }
    }

    /**
     * The [SerializersModule] of this encoder.
     */
    public val serializersModule: SerializersModule

    /**
     * Begins structured encoding into the non-primitive serial type [descriptor].
     *
     * The returned instance of [CompositeEncoder] has to [be closed][CompositeEncoder.endStructure] when
     * the encoding is finished.
     *
     * @return [CompositeEncoder] which should be used to actually encode properties of the non-primitive type.
     */
    public fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder

    /**
     * Begins encoding of a collection with [collectionSize] elements; by default the same as [beginStructure].
     * Returned [CompositeEncoder] has to [be closed][CompositeEncoder.endStructure] when
     * the encoding is finished.
     *
     * @return [CompositeEncoder] which should be used to actually encode elements of a collection or a sequence.
     */
    public fun beginCollection(
        descriptor: SerialDescriptor,
        collectionSize: Int
    ): CompositeEncoder = beginStructure(descriptor)
}
