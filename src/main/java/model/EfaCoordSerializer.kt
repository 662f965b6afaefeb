/*
 * Writes an EfaCoord as a positional list: latitude, then longitude, then the properties only when
 * present. Reading takes the elements in any index order until the decoder signals the end.
 */
package model

import app.geo.Coordinate
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.descriptors.element
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes an [EfaCoord] as lat, lon and optional properties.
 */
object EfaCoordSerializer : KSerializer<EfaCoord> {
	@OptIn(InternalSerializationApi::class)
	override val descriptor = buildSerialDescriptor("EFACoord", StructureKind.LIST) {
		element<Double>("lat")
		element<Double>("lon")
		element("properties", EfaCoord.CoordProperties.serializer().descriptor, isOptional = true)
	}

	override fun deserialize(decoder: Decoder): EfaCoord {
		val s = decoder.beginStructure(descriptor)
		// If the input lacks lat or lon, the result keeps -1.0 for that value rather than failing.
		var lat = -1.0
		var lon = -1.0
		var properties: EfaCoord.CoordProperties? = null
		while (true) {
			when (val index = s.decodeElementIndex(descriptor)) {
				0 -> lat = s.decodeDoubleElement(descriptor, index)
				1 -> lon = s.decodeDoubleElement(descriptor, index)
				2 -> properties = s.decodeSerializableElement(
					EfaCoord.CoordProperties.serializer().descriptor,
					index,
					EfaCoord.CoordProperties.serializer(),
					null
				)
				CompositeDecoder.DECODE_DONE -> break
			}
		}
		// The object is built first, and endStructure runs only after decoding has finished.
		return EfaCoord(Coordinate(lat, lon), properties).also { s.endStructure(descriptor) }
	}

	override fun serialize(encoder: Encoder, value: EfaCoord) {
		val s = encoder.beginStructure(descriptor)
			s.encodeDoubleElement(descriptor,0,value.lat)
			s.encodeDoubleElement(descriptor,1,value.lon)
			// Null properties are skipped entirely, so the output has two elements instead of
			// three.
			if (value.properties != null) {
				s.encodeSerializableElement(descriptor,2,EfaCoord.CoordProperties.serializer(),value.properties)
			}
		s.endStructure(descriptor)
	}
}
