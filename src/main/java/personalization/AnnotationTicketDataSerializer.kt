/*
 * Converts an annotation's optional ticket data to and from JSON. Decoding reads the raw JSON
 * element and returns null for shapes it cannot use rather than failing. Encoding writes the three
 * strings at the element indices the descriptor declares, or writes a JSON null.
 */
package personalization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

object AnnotationTicketDataSerializer : KSerializer<AnnotationTicketData?> {

    // Yields null when the element is not an object or any of the fields is missing.
    override fun deserialize(decoder: Decoder): AnnotationTicketData? {
        // The cast ties this serializer to the Json format; any other decoder throws
        // ClassCastException here.
        val jsonObject = (decoder as JsonDecoder).decodeJsonElement()

        if (jsonObject !is JsonObject) {
            return null
        }

        // A primitive value is taken as its text, so {"Key": 5} yields "5"; a nested object or
        // array under a key makes jsonPrimitive throw.
        val key  = jsonObject["Key"]?.jsonPrimitive?.content
        val name = jsonObject["Name"]?.jsonPrimitive?.content
        val tariff  = jsonObject["Tariff"]?.jsonPrimitive?.content

        return if(key == null || name == null || tariff==null) null
        else AnnotationTicketData(key, name, tariff)
    }

    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("TicketEntitlement.Annotation.TicketData") {
        element("Key", String.serializer().nullable.descriptor, emptyList(), false)
        element("Name", String.serializer().nullable.descriptor, emptyList(), false)
        element("Tariff", String.serializer().nullable.descriptor, emptyList(), false)
    }

    override fun serialize(encoder: Encoder, value: AnnotationTicketData?) {
        if(value == null){
            encoder.encodeNull()
            return
        }

        // Indices 0, 1 and 2 must match the element order declared in descriptor.
        val composite = encoder.beginStructure(descriptor)
        composite.encodeStringElement(descriptor, 0, value.key)
        composite.encodeStringElement(descriptor, 1, value.name)
        composite.encodeStringElement(descriptor, 2, value.tariff)
        composite.endStructure(descriptor)
    }
}
