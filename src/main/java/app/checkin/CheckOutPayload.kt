/*
 * Models a check-out record for kotlinx.serialization, mapping each property to a capitalized wire
 * name. Coordinates and the check-out time go through their own serializers. Each nested enum uses
 * its companion object as its KSerializer and is written as a plain integer. JourneyPlanner is
 * written as its ordinal and CheckOutType as its explicit code, so changing either numbering
 * changes what is encoded and decoded.
 */
package app.checkin

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.geo.Coordinate
import app.geo.CoordinateSerializer
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * checkOutDate and commonOptions default to null, so a decoder can build the object when those two
 * fields are absent; all other fields are required.
 */
@Serializable
data class CheckOutPayload(
    @SerialName("Stop")
    val stop: String,

    @SerialName("StopId")
    val stopId: String,

    @SerialName("Coord")
    val coord: List<@Serializable(with = CoordinateSerializer::class) Coordinate>,

    @SerialName("TripId")
    val tripId: String,

    /**
     * Time of check out.
     */
    @SerialName("CheckOutDate")
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val checkOutDate: DateTime? = null,

    @SerialName("CheckOutType")
    val checkOutType: CheckOutType,

    /**
     * Journey planner state (JourneyPlannerResult, Implausible, NoJourneyCalculation).
     */
    @SerialName("JourneyPlanner")
    val journeyPlanner: JourneyPlanner,

    /**
     * Common options
     */
    @SerialName("CommonOptions")
    val commonOptions: List<CommonOption>? = null
) {
    /**
     * Every property is printed, but under the label "Payload" rather than the class name.
     */
    override fun toString(): String =
        "Payload(stop=$stop, stopId=$stopId, coord=$coord, tripId=$tripId, checkOutDate=$checkOutDate, " +
            "checkOutType=$checkOutType, journeyPlanner=$journeyPlanner, commonOptions=$commonOptions)"

    @Serializable(with = JourneyPlanner.Companion::class)
    enum class JourneyPlanner {
        /**
         * Declaration order is the wire format here: JourneyPlannerResult is 0, Implausible 1 and
         * NoJourneyCalculation 2. Reordering or inserting constants changes the encoded values.
         */
        JourneyPlannerResult,
        Implausible,
        NoJourneyCalculation;

        /** Encodes the journey planner state as its ordinal. */
        companion object : KSerializer<JourneyPlanner> {
            /**
             * The INT descriptor makes formats treat the value as a bare number instead of an enum
             * name.
             */
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
                "JourneyPlanner", PrimitiveKind.INT)
            /**
             * Decoding indexes entries directly, so any value outside 0..2, such as 3, throws
             * IndexOutOfBoundsException.
             */
            override fun deserialize(decoder: Decoder): JourneyPlanner = entries[decoder.decodeInt()]
            override fun serialize(encoder: Encoder, value: JourneyPlanner) = encoder.encodeInt(value.ordinal)
        }
    }

    @Serializable(with = CheckOutType.Companion::class)
    enum class CheckOutType(val code: Int) {
        /**
         * Codes are explicit and leave gaps, such as 2–9 and 11–20. Constants may be reordered
         * safely, but each code must stay unique because decoding takes the first match.
         */
        DistinctPosition(0),
        SelectedStopList(1),
        NameInput(10),
        BeOutFavourite(21),
        BeOutBeacon(22),
        BeOutLearnedStop(23),
        BeOutMaxStopStayPeriod(31),
        BeOutMaxTravelTime(32),
        BeOutLeftValidTrafficNetwork(33),
        BeOutMissingLocationPermission(34),
        BeOutExitVehicleNoTransitStation(35),
        BeOutStoppedUsingPublicTransport(36),
        BeOutServerSide(37),
        AssistExitVehicleNoTransitStation(38),
        AssistLeftStationOnFoot(39),
        AssistRemindToCheckOut(40),
        BeOutFakeGPS(41);
        
        /**
         * The when has no else branch, so any new constant must be classified here. The six
         * non-BeOut constants return false, including the three Assist ones.
         */
        val isBeOut: Boolean get() = when(this) {
            DistinctPosition,
            SelectedStopList,
            NameInput,
            AssistExitVehicleNoTransitStation,
            AssistLeftStationOnFoot,
            AssistRemindToCheckOut -> false
            BeOutFavourite,
            BeOutBeacon,
            BeOutLearnedStop,
            BeOutMaxStopStayPeriod,
            BeOutMaxTravelTime,
            BeOutLeftValidTrafficNetwork,
            BeOutMissingLocationPermission,
            BeOutExitVehicleNoTransitStation,
            BeOutStoppedUsingPublicTransport,
            BeOutServerSide,
            BeOutFakeGPS -> true
        }

        /** Encodes the check out type as its numeric code. */
        companion object : KSerializer<CheckOutType> {
            override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
                "CheckOutType", PrimitiveKind.INT)
            override fun deserialize(decoder: Decoder): CheckOutType {
                val code = decoder.decodeInt()
                // The linear search finds nothing for an unknown code such as 5, and the !! then
                // throws NullPointerException, which fails the whole decode.
                return entries.firstOrNull { it.code == code }!!
            }
            override fun serialize(encoder: Encoder, value: CheckOutType) =
                encoder.encodeInt(value.code)
        }
    }
}
