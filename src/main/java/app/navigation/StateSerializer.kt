/*
 * Writes each EventType as a single int, its ordinal, and reads it back by position in entries.
 */
package app.navigation

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import navigation.EventType

object StateSerializer : KSerializer<EventType> {
   override val descriptor: SerialDescriptor =
      PrimitiveSerialDescriptor("State", PrimitiveKind.INT)

   /**
    * An int outside 0 until entries.size throws IndexOutOfBoundsException here.
    */
   override fun deserialize(decoder: Decoder)= EventType.entries[decoder.decodeInt()]

   override fun serialize(encoder: Encoder, value: EventType) {
      // Reordering the enum entries changes which state every stored number maps to.
      encoder.encodeInt(value.ordinal)
   }
}
