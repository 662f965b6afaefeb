/*
 * Defines the JSON model of an uploaded tracking bundle with kotlinx.serialization, along with the
 * entry types that TrackingStorage writes one per line. Every top-level field of Bundle2 is
 * nullable with a null default, so a bundle with any subset of keys decodes, though format is
 * written even when left at its default. Beacon overrides equality so sightings are compared
 * without their time, and CheckOutAction is encoded as its enum name through a custom serializer.
 */
package app.tracking

import app.device.DateTime
import app.geo.Coordinate
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Required
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * The tracking bundle that is uploaded, and the data classes for the entries stored by
 * [TrackingStorage].
 */
@Serializable
data class Bundle2(
	val tripId: String? = null,
	// Must always be present in the serialized form, even though it has a default.
	@Required val format: String? = "2",
	val packageId: String? = null,
	val clientName: String? = null,
	val organizationName: String? = null,
	val timestamps: Timestamps? = null,
	val wayPoints: List<WayPoint>? = null,
	val beacons: List<Beacon>? = null,
	val additionalInfo: AdditionalInfo? = null,
	val rawData: List<Event>? = null,
	val logs: List<LogEntry>? = null,
	val checkOutInfo: List<CheckOutInfo>? = null,
	val properties: Map<String, String>? = null
) {
	/**
	 * Describes the device, app and library, plus where and when the trip was checked in; each
	 * field is nullable with a null default, so keys missing from the JSON decode to null.
	 */
	@Serializable
	data class AdditionalInfo(
		val deviceOS: String? = null,
		val deviceVersion: String? = null,
		val deviceName: String? = null,
		val deviceModel: String? = null,
		val appVersion: String? = null,
		val dataVersion: String? = null,
		val appName: String? = null,
		val libName: String? = null,
		val libVersion: String? = null,
		val checkInStopId: String? = null,
		val checkInTime: DateTime? = null,
		val checkInWgs84: Coordinate? = null
	) {
		companion object
	}

	@Serializable
	data class Beacon(
		val uuid: String,
		val major: Int,
		val minor: Int,
		val datetime: DateTime
	) {
		// Identity of a beacon sighting ignores the time it was seen.
		override fun equals(other: Any?): Boolean {
			if (this === other) return true
			if (other !is Beacon) return false
			if (uuid != other.uuid) return false
			if (major != other.major) return false
			return minor == other.minor
		}

		/**
		 * Combines the same three fields as equals with the multiply-by-31 scheme, so two
		 * sightings of one uuid, major and minor at different times hash alike; the linked set in
		 * BeaconStore depends on this to drop repeats.
		 */
		override fun hashCode(): Int {
			var result = uuid.hashCode()
			result = 31 * result + major
			result = 31 * result + minor
			return result
		}
	}

	@Serializable
	data class CheckOutInfo(
		val datetime: DateTime,
		val checkOutType: Int,
		val action: CheckOutAction
	) {
		/**
		 * Written and read as a JSON string holding the constant's name, for example "CheckOut",
		 * through ActionSerializer.
		 */
		@Serializable(with = CheckOutInfo.ActionSerializer::class)
		enum class CheckOutAction {
			Assist, CheckOut, Cancel
		}

		// Serializes the action as its plain enum name.
		object ActionSerializer : KSerializer<CheckOutAction> {
			override val descriptor: SerialDescriptor =
				PrimitiveSerialDescriptor("CheckOutInfo.Action", PrimitiveKind.STRING)

			/**
			 * valueOf throws IllegalArgumentException on a name that matches no constant,
			 * including one that differs only in case, so decoding such a value fails instead of
			 * falling back to a default.
			 */
			override fun deserialize(decoder: Decoder): CheckOutAction =
				CheckOutAction.valueOf(decoder.decodeString())

			override fun serialize(encoder: Encoder, value: CheckOutAction) {
				encoder.encodeString(value.name)
			}
		}
	}

	@Serializable
	data class Line(
		val line: String,
		val direction: String,
		val id: String? = null
	)

	/**
	 * An entry in the log.
	 *
	 * @param text message to log
	 * @param lvl log level, the ordinal of [app.logging.LogLevel] plus one
	 * @param datetime date of log
	 */
	@Serializable
	data class LogEntry(
		val text: String,
		val lvl: Int,
		val datetime: DateTime
	)

	/**
	 * The name is marked Transient, so it is never written and comes back null after decoding; omc
	 * decodes to 0 when absent, while id is required.
	 */
	@Serializable
	data class Stop(
		@Transient val name: String? = null,
		val id: String,
		val parentId: String? = null,
		val omc: Int = 0,
		val level: Int? = null,
		val distance: Double? = null,
		val zones: List<Zone>? = null
	) {
		@Serializable
		data class Zone(val name: String, val zones: List<Int>)
	}

	@Serializable
	data class Timestamps(val begin: DateTime, val end: DateTime, val send: DateTime)

	@Serializable
	data class WayPoint(
		val appearTime: DateTime? = null,
		val disappearTime: DateTime? = null,
		val locationAppear: Event.Location? = null,
		val locationDisappear: Event.Location? = null,
		val minAltitude: Double? = null,
		val maxAltitude: Double? = null,
		val stops: List<Stop>? = null,
		val lines: List<Line>? = null
	) {
		companion object
	}
}
