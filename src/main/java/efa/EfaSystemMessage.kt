/*
 * Holds a status or error report as six fields with defaults, and converts it to and from
 * kotlinx.serialization formats through a hand-written serializer. deserialize starts every field
 * at its default, reads values either in one fixed order or by index, and then builds a new
 * instance from those locals. serialize opens a structure, hands field writing to writeSelf, and
 * then closes it. writeSelf skips a field that still holds its default unless the format asks for
 * defaults, and deserialize restores the same defaults, so an omitted field comes back unchanged.
 */
package efa

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.descriptors.buildClassSerialDescriptor

/**
 * This routes every serialization of the class to the nested serializer, so field names, indices
 * and omission rules come from that object and not from the constructor.
 */
@Serializable(with = EfaSystemMessage.EfaSystemMessageSerializer::class)
public class EfaSystemMessage public constructor(
  public val code: Int = -1,
  public val module: String = "",
  public val type: String = "",
  public val subType: String = "",
  public val error: String = "",
  public val text: String = "",
) {

  /**
   * Two messages are equal only when all six fields match, and the identity check returns early
   * before any field is compared.
   */
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is EfaSystemMessage) return false
    val message = other
    if (!this.code.equals(message.code)) return false
    if (!this.module.equals(message.module)) return false
    if (!this.type.equals(message.type)) return false
    if (!this.subType.equals(message.subType)) return false
    if (!this.error.equals(message.error)) return false
    if (!this.text.equals(message.text)) return false
    return true
  }

  /**
   * Folds the same six fields that equals compares, using multiplier 31, so equal messages hash
   * alike and overflow wraps without error. For code 2 the result starts at 2 and then becomes 62
   * plus the hash of module before type is folded in.
   */
  public override fun hashCode(): Int {
    var result = code.hashCode()
    result = result * 31 + module.hashCode()
    result = result * 31 + type.hashCode()
    result = result * 31 + subType.hashCode()
    result = result * 31 + error.hashCode()
    result = result * 31 + text.hashCode()
    return result
  }

  public override fun toString(): String =
    "EFASystemMessage(code=${code}, module=${module}, type=${type}, subType=${subType}, error=${error}, text=${text})"

  @OptIn(InternalSerializationApi::class)
  public object EfaSystemMessageSerializer : GeneratedSerializer<EfaSystemMessage> {
    /**
     * The serial name is a fixed string that differs from the Kotlin class name, so renaming the
     * class leaves it unchanged.
     */
    private val internalDescriptor: SerialDescriptor =
        buildClassSerialDescriptor("net.belteria.efa.http.EFASystemMessage") {
      // Element positions 0 to 5 are the indices used by deserialize, writeSelf and
      // childSerializers, so any reordering here needs the same change in all three; isOptional
      // lets a decoder accept input that leaves the key out.
      element("code", Int.serializer().descriptor, isOptional = true)
      element("module", String.serializer().descriptor, isOptional = true)
      element("type", String.serializer().descriptor, isOptional = true)
      element("subType", String.serializer().descriptor, isOptional = true)
      element("error", String.serializer().descriptor, isOptional = true)
      element("text", String.serializer().descriptor, isOptional = true)
    }

    override val descriptor: SerialDescriptor
      get() = internalDescriptor

    /**
     * One serializer per field, returned in element-index order, each matching that element's
     * descriptor type.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      Int.serializer(),
      String.serializer(),
      String.serializer(),
      String.serializer(),
      String.serializer(),
      String.serializer(),
    )

    public override fun deserialize(decoder: Decoder): EfaSystemMessage {
      val descriptor = descriptor
      val cd = decoder.beginStructure(descriptor)
      // Fields missing from the input keep their default values.
      var code: Int = -1
      var module: String = ""
      var type: String = ""
      var subType: String = ""
      var error: String = ""
      var text: String = ""
      // In sequential mode the decoder supplies every element in index order, so all six are read
      // directly and none of the defaults survives.
      if (cd.decodeSequentially()) {
        code = cd.decodeIntElement(descriptor, 0)
        module = cd.decodeStringElement(descriptor, 1)
        type = cd.decodeStringElement(descriptor, 2)
        subType = cd.decodeStringElement(descriptor, 3)
        error = cd.decodeStringElement(descriptor, 4)
        text = cd.decodeStringElement(descriptor, 5)
      } else {
        // Otherwise the decoder names each field by index, in whatever order the input holds them,
        // until it returns DECODE_DONE.
        loop@while (true) {
          val index = cd.decodeElementIndex(descriptor)
          // If a key appears twice, the later value overwrites the earlier one. DECODE_DONE ends
          // the loop, and any index outside 0 to 5 raises SerializationException.
          when (index) {
            0 -> code = cd.decodeIntElement(descriptor, 0)
            1 -> module = cd.decodeStringElement(descriptor, 1)
            2 -> type = cd.decodeStringElement(descriptor, 2)
            3 -> subType = cd.decodeStringElement(descriptor, 3)
            4 -> error = cd.decodeStringElement(descriptor, 4)
            5 -> text = cd.decodeStringElement(descriptor, 5)
            CompositeDecoder.DECODE_DONE -> break@loop
            else -> throw SerializationException("Unknown field index $index")
          }
      }}
      // endStructure pairs with the beginStructure call above and must come after the last element
      // is read and before the message is built.
      cd.endStructure(descriptor)
      return EfaSystemMessage(
        code,
        module,
        type,
        subType,
        error,
        text,
      )
    }

    /**
     * writeSelf has to run between beginStructure and endStructure, because it writes elements
     * into the open composite encoder.
     */
    public override fun serialize(encoder: Encoder, value: EfaSystemMessage) {
      val descriptor = descriptor
      val cd = encoder.beginStructure(descriptor)
      EfaSystemMessage.writeSelf(value, cd, descriptor)
      cd.endStructure(descriptor)
    }
  }

  public companion object {

    // Writes a field only if it differs from its default or the format asks for defaults.
    @JvmStatic
    public fun writeSelf(`self`: EfaSystemMessage, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // Example: if defaults are not requested, a message with code -1 and text "done" emits only
      // text, and decoding that output gives code -1 again from the deserializer's default.
      if (output.shouldEncodeElementDefault(serialDesc, 0) || `self`.code != -1) {
        output.encodeIntElement(serialDesc, 0, `self`.code)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 1) || `self`.module != "") {
        output.encodeStringElement(serialDesc, 1, `self`.module)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 2) || `self`.type != "") {
        output.encodeStringElement(serialDesc, 2, `self`.type)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 3) || `self`.subType != "") {
        output.encodeStringElement(serialDesc, 3, `self`.subType)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 4) || `self`.error != "") {
        output.encodeStringElement(serialDesc, 4, `self`.error)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 5) || `self`.text != "") {
        output.encodeStringElement(serialDesc, 5, `self`.text)
      }
    }
  }
}
