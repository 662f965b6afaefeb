/*
 * Converts realtime status values to and from fixed upper-case wire strings. The companion object
 * is the enum's own serializer: it writes wireName as a plain string and reads a string back by
 * looking it up among the entries.
 */
package model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

@Serializable(with = RealtimeStatus.Companion::class)
enum class RealtimeStatus(val wireName: String) {
    TripCancelled("TRIP_CANCELLED"),
    ExtraTrip("EXTRA_TRIP"),
    ExtraStops("EXTRA_STOPS"),
    Deviation("DEVIATION"),
    Monitored("MONITORED"),
    PrognosisImpossible("PROGNOSIS_IMPOSSIBLE"),
    OutsideRealtimeWindow("OUTSIDE_REALTIME_WINDOW"),
    RealtimeOnlyInformative("REALTIME_ONLY_INFORMATIVE"),
    Undefined("UNDEFINED")
    ;

    companion object : KSerializer<RealtimeStatus> {

        override val descriptor: SerialDescriptor
            get() = buildClassSerialDescriptor("RealtimeStatus")

        override fun serialize(encoder: Encoder, value: RealtimeStatus) {
            // The wire name is written, not the Kotlin constant name, so ExtraTrip goes out as
            // "EXTRA_TRIP".
            encoder.encodeString(value.wireName)
        }

        override fun deserialize(decoder: Decoder): RealtimeStatus {
            val wireName = decoder.decodeString()
            // Matching is exact and case-sensitive, so "monitored" or any unlisted name decodes as
            // Undefined instead of throwing.
            return RealtimeStatus.entries.firstOrNull { it.wireName == wireName } ?: Undefined
        }

    }

}
