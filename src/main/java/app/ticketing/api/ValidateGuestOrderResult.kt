/*
 * Pairs an order id with two Payer records, owner and payer, and converts them to and from a
 * structure with keys orderId, owner and payer. Both nested objects go through
 * Payer.PayerSerializer in writeSelf, childSerializers, the descriptor and deserialize, so Payer's
 * capitalized keys and null handling apply inside them. Decoding tracks which keys appeared with a
 * three-bit mask and throws MissingFieldException when any is absent.
 */
package app.ticketing.api

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer

@Serializable(with = ValidateGuestOrderResult.ValidateGuestOrderResultSerializer::class)
data class ValidateGuestOrderResult(
    val orderId: String,
    val owner: Payer,
    val payer: Payer
) {

  override fun toString(): String {
    return "ValidateGuestOrderResult(orderId=$orderId, owner=$owner, payer=$payer)"
  }


  companion object {


      /**
       * Writes every element unconditionally. owner and payer are nested objects written by
       * PayerSerializer, which in turn leaves out their null fields unless the encoder asks for
       * defaults.
       */
      fun writeSelf(self: ValidateGuestOrderResult, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        output.encodeStringElement(serialDesc, 0, self.orderId)
        output.encodeSerializableElement(serialDesc, 1, Payer.PayerSerializer, self.owner)
        output.encodeSerializableElement(serialDesc, 2, Payer.PayerSerializer, self.payer)
      }

  }

  @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
  object ValidateGuestOrderResultSerializer : GeneratedSerializer<ValidateGuestOrderResult> {
    /**
     * The owner and payer elements reuse PayerSerializer's descriptor, so changing Payer's
     * elements also changes the nested structure described here.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.ticketing.api.ValidateGuestOrderResult"
    ) { element("orderId", String.serializer().descriptor,
        isOptional = false)
      element("owner", Payer.PayerSerializer.descriptor,
        isOptional = false)
      element("payer", Payer.PayerSerializer.descriptor,
        isOptional = false)
    }

    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer(),
            Payer.PayerSerializer,
            Payer.PayerSerializer,
          )
    /**
     * Uses the same presence-mask scheme as the other required-field serializers. The check covers
     * only whether each key appeared, so a nested Payer may still have every field null. For
     * example, {"orderId":"A1","owner":{},"payer":{}} decodes to two all-null Payers.
     */
    override fun deserialize(decoder: Decoder): ValidateGuestOrderResult {
      var index0 = 0
      var field0OrderId : String? = null
      var field1Owner : Payer? = null
      var field2Payer : Payer? = null
      val serialDesc = descriptor
      val inputStructure = decoder.beginStructure(descriptor)
      if (inputStructure.decodeSequentially()) {
        field0OrderId = inputStructure.decodeStringElement(serialDesc, 0)
        // null is passed as the previous value because nothing has been decoded yet. In the loop
        // below, the earlier owner or payer is passed instead when a key repeats.
        field1Owner = inputStructure.decodeSerializableElement(serialDesc, 1, Payer.PayerSerializer, null)
        field2Payer = inputStructure.decodeSerializableElement(serialDesc, 2, Payer.PayerSerializer, null)
        index0 = 0b00000111
      } else {
        loop@ while(true) {
          val decodeElementIndex2 = inputStructure.decodeElementIndex(serialDesc)
           when (decodeElementIndex2) {
             CompositeDecoder.DECODE_DONE -> {
               break@loop
            }
             0 -> {
               field0OrderId = inputStructure.decodeStringElement(serialDesc, 0)
              index0 = index0 or 0b00000001
            }
             1 -> {
               field1Owner = inputStructure.decodeSerializableElement(serialDesc, 1, Payer.PayerSerializer, field1Owner)
              index0 = index0 or 0b00000010
            }
             2 -> {
               field2Payer = inputStructure.decodeSerializableElement(serialDesc, 2, Payer.PayerSerializer, field2Payer)
              index0 = index0 or 0b00000100
            }
            else -> throw SerializationException("Unknown element index $decodeElementIndex2")
          }
        }
      }
      inputStructure.endStructure(serialDesc)
      // All three elements are required
      if ((index0 and 0b00000111) != 0b00000111) {
        // Example: input lacking payer leaves index0 = 0b011. Only bit 2 is clear, so the
        // exception lists ["payer"].
        val missingFields = (0 until serialDesc.elementsCount)
          .filter { (index0 and (1 shl it)) == 0 }
          .map { serialDesc.getElementName(it) }
        throw MissingFieldException(missingFields, serialDesc.serialName)
      }
      // Each !! follows the mask check, and each bit is set only right after its field has been
      // assigned a decoded non-null value.
      return ValidateGuestOrderResult(field0OrderId!!,field1Owner!!,field2Payer!!)
    }

    /**
     * Brackets writeSelf between beginStructure and endStructure, the same way the other
     * serializers in this package do.
     */
    override fun serialize(encoder: Encoder, value: ValidateGuestOrderResult) {
      val serialDesc = descriptor
      val output = encoder.beginStructure(serialDesc)
      ValidateGuestOrderResult.writeSelf(value,output,serialDesc)
      output.endStructure(serialDesc)
    }
  }}
