/*
 * Carries three strings named controller, interfaceMax and interfaceMin, and converts them through
 * a hand-written kotlinx.serialization serializer. The serializer's descriptor fixes indices 0 to
 * 2, and deserialize, writeSelf and childSerializers all rely on them. deserialize starts each
 * field at an empty string and fills it either sequentially or by index. serialize wraps writeSelf
 * between beginStructure and endStructure. writeSelf drops fields that hold the default and
 * deserialize restores it, so a missing key and an empty value decode to the same instance.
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

@Serializable(with = EfaVersions.EfaVersionsSerializer::class)
public class EfaVersions public constructor(
  public val controller: String = "",
  public val interfaceMax: String = "",
  public val interfaceMin: String = "",
) {

  /**
   * Instances are equal only when all three strings match, and the identity check returns early
   * before any comparison.
   */
  public override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is EfaVersions) return false
    val versions = other
    if (!this.controller.equals(versions.controller)) return false
    if (!this.interfaceMax.equals(versions.interfaceMax)) return false
    if (!this.interfaceMin.equals(versions.interfaceMin)) return false
    return true
  }

  /**
   * The controller hash is multiplied by 31 twice, so the result is controller.hashCode()*961 +
   * interfaceMax.hashCode()*31 + interfaceMin.hashCode(), wrapping on Int overflow; this uses the
   * same fields as equals.
   */
  public override fun hashCode(): Int {
    var result = controller.hashCode()
    result = result * 31 + interfaceMax.hashCode()
    result = result * 31 + interfaceMin.hashCode()
    return result
  }

  public override fun toString(): String =
    "EFAVersions(controller=${controller}, interfaceMax=${interfaceMax}, interfaceMin=${interfaceMin})"

  @OptIn(InternalSerializationApi::class)
  public object EfaVersionsSerializer : GeneratedSerializer<EfaVersions> {
    /**
     * The serial name is fixed and differs from the Kotlin class name. 
     */
    private val internalDescriptor: SerialDescriptor =
        buildClassSerialDescriptor("net.belteria.efa.http.EFAVersions") {
      // Indices 0, 1 and 2 here must line up with the when branches in deserialize and with
      // writeSelf; isOptional lets input omit any of the keys.
      element("controller", String.serializer().descriptor, isOptional = true)
      element("interfaceMax", String.serializer().descriptor, isOptional = true)
      element("interfaceMin", String.serializer().descriptor, isOptional = true)
    }

    override val descriptor: SerialDescriptor
      get() = internalDescriptor

    /**
     * Listed in element-index order, one string serializer per field.
     */
    public override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer(),
      String.serializer(),
      String.serializer(),
    )

    public override fun deserialize(decoder: Decoder): EfaVersions {
      val descriptor = descriptor
      val cd = decoder.beginStructure(descriptor)
      // Fields missing from the input keep their default values.
      var controller: String = ""
      var interfaceMax: String = ""
      var interfaceMin: String = ""
      // Sequential mode means the decoder delivers all three elements in index order, so each is
      // read once with no index lookup.
      if (cd.decodeSequentially()) {
        controller = cd.decodeStringElement(descriptor, 0)
        interfaceMax = cd.decodeStringElement(descriptor, 1)
        interfaceMin = cd.decodeStringElement(descriptor, 2)
      } else {
        // Each pass asks the decoder which field comes next, so keys may arrive in any order.
        loop@while (true) {
          val index = cd.decodeElementIndex(descriptor)
          // A repeated key keeps the last value. Any index other than 0 to 2 or DECODE_DONE raises
          // SerializationException.
          when (index) {
            0 -> controller = cd.decodeStringElement(descriptor, 0)
            1 -> interfaceMax = cd.decodeStringElement(descriptor, 1)
            2 -> interfaceMin = cd.decodeStringElement(descriptor, 2)
            CompositeDecoder.DECODE_DONE -> break@loop
            else -> throw SerializationException("Unknown field index $index")
          }
      }}
      // endStructure closes the structure opened by beginStructure and runs only after the last
      // element has been read.
      cd.endStructure(descriptor)
      return EfaVersions(controller, interfaceMax, interfaceMin)
    }

    public override fun serialize(encoder: Encoder, value: EfaVersions) {
      val descriptor = descriptor
      // The composite encoder opened here stays open while writeSelf adds elements, and is closed
      // only afterwards.
      val cd = encoder.beginStructure(descriptor)
      EfaVersions.writeSelf(value, cd, descriptor)
      cd.endStructure(descriptor)
    }
  }

  public companion object {

    // Writes a field only if it differs from its default or the format asks for defaults.
    @JvmStatic
    public fun writeSelf(`self`: EfaVersions, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      // Example: if defaults are not requested, versions with controller "x" and both bounds empty
      // write only controller, and decoding fills both bounds back in with empty strings.
      if (output.shouldEncodeElementDefault(serialDesc, 0) || `self`.controller != "") {
        output.encodeStringElement(serialDesc, 0, `self`.controller)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 1) || `self`.interfaceMax != "") {
        output.encodeStringElement(serialDesc, 1, `self`.interfaceMax)
      }
      if (output.shouldEncodeElementDefault(serialDesc, 2) || `self`.interfaceMin != "") {
        output.encodeStringElement(serialDesc, 2, `self`.interfaceMin)
      }
    }
  }
}
