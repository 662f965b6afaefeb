/*
 * Holds a person's optional name, gender, address, email and birth date, and converts it to and
 * from a structured format through a hand-written serializer. PayerSerializer's descriptor sets
 * eight capitalized elements at indexes 0 to 7, and childSerializers, writeSelf and deserialize
 * all address fields by those same indexes, so the four must change together. Encoding runs
 * serialize and then the companion's writeSelf, which leaves out null fields. Decoding fills eight
 * local variables from whatever keys appear and builds the Payer at the end. fromJson wraps
 * decoding so that any failure becomes null instead of an exception.
 */
package app.ticketing.api

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import ticketing.JsonConfigs

/**
 * The with argument ties Payer to PayerSerializer. Every property defaults to null, which is also
 * the value deserialize keeps for a key absent from the input.
 */
@Serializable(with = Payer.PayerSerializer::class)
data class Payer(
    val firstName: String? = null,
    val lastName: String? = null,
    val gender: String? = null,
    val locality: String? = null,
    val postalCode: String? = null,
    val streetAddress: String? = null,
    val email: String? = null,
    val dob: DateTime? = null
) {

  /**
   * Prints all eight properties, including email and dob. dob appears through DateTime's own
   * toString, not the ISO form used when serializing.
   */
  override fun toString(): String {
    return "Payer(firstName=$firstName, lastName=$lastName, gender=$gender, locality=$locality, postalCode=$postalCode, streetAddress=$streetAddress, email=$email, dob=$dob)"
  }

  companion object {

    /**
     * Returns null for null or empty input and for any Throwable raised while decoding. A
     * malformed document, a wrong value type or an unparsable Dob therefore all come back as null,
     * and callers cannot tell these apart from no input. Decoding passes PayerSerializer
     * explicitly to the capitalizedJson configuration.
     */
    fun fromJson(json: String?): Payer? {
      try {
        if (json.isNullOrEmpty()) return null
        return JsonConfigs.capitalizedJson.decodeFromString(PayerSerializer, json)
      } catch (e: Throwable) {
        return null
      }
    }

      /**
       * Writes the eight fields in descriptor index order. A field is written when it is non-null,
       * or when the encoder's shouldEncodeElementDefault returns true for that index. For example,
       * Payer(firstName = "Ann") under a format that returns false yields only the FirstName
       * element. The seven null fields are left out entirely rather than written as null.
       */
      fun writeSelf(self: Payer, output: CompositeEncoder, serialDesc: SerialDescriptor) {
        val tmpFirstName = self.firstName
        if (output.shouldEncodeElementDefault(serialDesc, 0) || !(tmpFirstName == null)) {
          output.encodeNullableSerializableElement(serialDesc, 0, String.serializer(), tmpFirstName)
        }
        val tmpLastName = self.lastName
        if (output.shouldEncodeElementDefault(serialDesc, 1) || !(tmpLastName == null)) {
          output.encodeNullableSerializableElement(serialDesc, 1, String.serializer(), tmpLastName)
        }
        val tmpGender = self.gender
        if (output.shouldEncodeElementDefault(serialDesc, 2) || !(tmpGender == null)) {
          output.encodeNullableSerializableElement(serialDesc, 2, String.serializer(), tmpGender)
        }
        val tmpLocality = self.locality
        if (output.shouldEncodeElementDefault(serialDesc, 3) || !(tmpLocality == null)) {
          output.encodeNullableSerializableElement(serialDesc, 3, String.serializer(), tmpLocality)
        }
        val tmpPostalCode = self.postalCode
        if (output.shouldEncodeElementDefault(serialDesc, 4) || !(tmpPostalCode == null)) {
          output.encodeNullableSerializableElement(serialDesc, 4, String.serializer(), tmpPostalCode)
        }
        val tmpStreetAddress = self.streetAddress
        if (output.shouldEncodeElementDefault(serialDesc, 5) || !(tmpStreetAddress == null)) {
          output.encodeNullableSerializableElement(serialDesc, 5, String.serializer(), tmpStreetAddress)
        }
        val tmpEmail = self.email
        if (output.shouldEncodeElementDefault(serialDesc, 6) || !(tmpEmail == null)) {
          output.encodeNullableSerializableElement(serialDesc, 6, String.serializer(), tmpEmail)
        }
        val tmpDob = self.dob
        if (output.shouldEncodeElementDefault(serialDesc, 7) || !(tmpDob == null)) {
          // Dob is the only element not written with String.serializer(). Its text form comes from
          // Iso8601DateTimeSerializer, so the same serializer must be used when reading it back.
          output.encodeNullableSerializableElement(serialDesc, 7, Iso8601DateTimeSerializer, tmpDob)
        }
      }

    /**
     * Gives callers the same PayerSerializer instance that fromJson and ValidateGuestOrderResult
     * use.
     */
    fun serializer() = PayerSerializer

  }

  /**
   * The opt-ins are needed because the serializer interface and some of the builder calls are
   * marked internal or experimental in kotlinx.serialization.
   */
  @OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
  object PayerSerializer : GeneratedSerializer<Payer> {
    /**
     * Each element is optional and nullable, so an object with none of these keys decodes to a
     * Payer with all nulls. The order of the element calls defines indexes 0 to 7, which the rest
     * of the serializer relies on.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("net.belteria.ticketing.api.Payer"
    ) { element("FirstName", String.serializer().nullable.descriptor,
        isOptional = true)
      element("LastName", String.serializer().nullable.descriptor,
        isOptional = true)
      element("Gender", String.serializer().nullable.descriptor,
        isOptional = true)
      element("Locality", String.serializer().nullable.descriptor,
        isOptional = true)
      element("PostalCode", String.serializer().nullable.descriptor,
        isOptional = true)
      element("StreetAddress", String.serializer().nullable.descriptor,
        isOptional = true)
      element("Email", String.serializer().nullable.descriptor,
        isOptional = true)
      // The Dob descriptor comes from Iso8601DateTimeSerializer, wrapped as nullable like the
      // string elements above.
      element("Dob", Iso8601DateTimeSerializer.nullable.descriptor,
        isOptional = true)
    }

    /**
     * Lists the element serializers in the same index order as the descriptor; a reordering here
     * that is not mirrored there makes them disagree.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
      String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            String.serializer().nullable,
            Iso8601DateTimeSerializer.nullable,
          )
    /**
     * The locals start as null, so any key missing from the input leaves that property null,
     * matching the constructor defaults.
     */
    override fun deserialize(decoder: Decoder): Payer {
      var field0FirstName: String? = null
      var field1LastName: String? = null
      var field2Gender: String? = null
      var field3Locality: String? = null
      var field4PostalCode: String? = null
      var field5StreetAddress: String? = null
      var field6Email: String? = null
      var field7Dob: DateTime? = null
      val serialDesc = descriptor
      val inputStructure = decoder.beginStructure(descriptor)
      // A decoder that returns true from decodeSequentially supplies all elements in index order.
      // Each of the eight is therefore read once without asking decodeElementIndex, and null is
      // passed as the previous value because nothing has been read yet.
      if (inputStructure.decodeSequentially()) {
        field0FirstName = inputStructure.decodeNullableSerializableElement(serialDesc, 0,String.serializer(), null)
        field1LastName = inputStructure.decodeNullableSerializableElement(serialDesc, 1,String.serializer(), null)
        field2Gender = inputStructure.decodeNullableSerializableElement(serialDesc, 2,String.serializer(), null)
        field3Locality = inputStructure.decodeNullableSerializableElement(serialDesc, 3,String.serializer(), null)
        field4PostalCode = inputStructure.decodeNullableSerializableElement(serialDesc, 4,String.serializer(), null)
        field5StreetAddress = inputStructure.decodeNullableSerializableElement(serialDesc, 5,String.serializer(), null)
        field6Email = inputStructure.decodeNullableSerializableElement(serialDesc, 6,String.serializer(), null)
        field7Dob = inputStructure.decodeNullableSerializableElement(serialDesc, 7,Iso8601DateTimeSerializer, null)
      } else {
        // Otherwise the decoder reports which element comes next, in any order, until DECODE_DONE.
        // A key seen twice is decoded again, with the value read so far passed as the previous
        // value.
        loop@ while(true) {
          val decodeElementIndex2 = inputStructure.decodeElementIndex(serialDesc)
           // An index outside 0 to 7 raises SerializationException, which fromJson turns into
           // null.
           when (decodeElementIndex2) {
             CompositeDecoder.DECODE_DONE -> {
               break@loop
            }
             0 -> {
               field0FirstName = inputStructure.decodeNullableSerializableElement(serialDesc, 0,String.serializer(), field0FirstName)
            }
             1 -> {
               field1LastName = inputStructure.decodeNullableSerializableElement(serialDesc, 1,String.serializer(), field1LastName)
            }
             2 -> {
               field2Gender = inputStructure.decodeNullableSerializableElement(serialDesc, 2,String.serializer(), field2Gender)
            }
             3 -> {
               field3Locality = inputStructure.decodeNullableSerializableElement(serialDesc, 3,String.serializer(), field3Locality)
            }
             4 -> {
               field4PostalCode = inputStructure.decodeNullableSerializableElement(serialDesc, 4,String.serializer(), field4PostalCode)
            }
             5 -> {
               field5StreetAddress = inputStructure.decodeNullableSerializableElement(serialDesc, 5,String.serializer(), field5StreetAddress)
            }
             6 -> {
               field6Email = inputStructure.decodeNullableSerializableElement(serialDesc, 6,String.serializer(), field6Email)
            }
             7 -> {
               field7Dob = inputStructure.decodeNullableSerializableElement(serialDesc, 7,Iso8601DateTimeSerializer, field7Dob)
            }
            else -> throw SerializationException("Unknown element index $decodeElementIndex2")
          }
        }
      }
      // endStructure runs only after the last element so that the decoder can close the object
      // before the Payer is built.
      inputStructure.endStructure(serialDesc)
      // The arguments are positional, so their order must follow the constructor's parameter
      // order, which matches the descriptor indexes.
      return Payer(field0FirstName,field1LastName,field2Gender,field3Locality,field4PostalCode,field5StreetAddress,field6Email,field7Dob)
    }

    /**
     * Opens a structure, hands field writing to the companion's writeSelf and closes it. writeSelf
     * receives this same descriptor, so its indexes line up with deserialize.
     */
    override fun serialize(encoder: Encoder, value: Payer) {
      val serialDesc = descriptor
      val output = encoder.beginStructure(serialDesc)
      writeSelf(value,output,serialDesc)
      output.endStructure(serialDesc)
    }
  }
}
