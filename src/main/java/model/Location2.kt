package model

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.geo.Coordinate
import app.geo.CoordinateSerializer
import efa.NamedPlace
import kotlinx.serialization.Serializable

/**
 * Generalized location or stop.
 */
@Serializable
data class Location2(
    override val id: String = "",
    override val type: String = "",
    val name: String = "",
    @Serializable(with = CoordinateSerializer::class) val coord: Coordinate? = null,
    val disassembledName: String? = null,
    val isBest: Boolean = false,
    val matchQuality: Int = 0,
    val parent: Location2? = null,
    val niveau: Int? = null,
    val streetName: String? = null,
    val buildingName: String? = null,
    @Serializable(with = StopProperties.PropertiesSerializer::class)
    val properties: StopProperties? = null,
    val isGlobalId: Boolean = true,
    val pointType: String? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val departureTimeEstimated: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val departureTimePlanned: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val arrivalTimeEstimated: DateTime? = null,
    @Serializable(with = Iso8601DateTimeSerializer::class)
    val arrivalTimePlanned: DateTime? = null,
) : NamedPlace {

    // Location known only by id, name and type; a missing id or name becomes empty
    constructor(id: String?, name: String?, type: String) : this(id = id ?: "", type = type, name = name ?: "")

    /**
     * Location types; [toString] gives the lowercase name.
     */
    enum class PlaceType {
        ADDRESS,
        ANY,
        AOI,
        CROSSING,
        COORD,
        GIS,
        LOCALITY,
        PLATFORM,
        POI,
        POIHIERARCHY,
        POSTCODE,
        SHARING,
        STOP,
        STREET,
        SUBURB,
        UNKNOWN;

        // lowercase() is locale-independent, so "POI" always gives "poi", even on a device with a
        // Turkish locale.
        fun lowercaseName() = name.lowercase()

        // Interpolating a PlaceType or passing it where a String is built yields the lowercase
        // form, for example "stop" for STOP, so it can be compared with the type strings; valueOf
        // still needs the uppercase name.
        override fun toString(): String {
            return lowercaseName()
        }
    }

    /**
     * Prints only id, name and type, so the parent chain, coordinate and times are never included,
     * and two unequal locations can print identically.
     */
    override fun toString(): String {
        return "Location(id=$id, name=$name, type=$type)"
    }

    /**
     * Compares every constructor field, including the parent chain recursively. Keep it in step
     * with hashCode: a field added to one must be added to the other.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Location2) return false

        if (id != other.id) return false
        if (type != other.type) return false
        if (name != other.name) return false
        if (coord != other.coord) return false
        if (disassembledName != other.disassembledName) return false
        if (isBest != other.isBest) return false
        if (matchQuality != other.matchQuality) return false
        if (parent != other.parent) return false
        if (niveau != other.niveau) return false
        if (streetName != other.streetName) return false
        if (buildingName != other.buildingName) return false
        if (properties != other.properties) return false
        if (isGlobalId != other.isGlobalId) return false
        if (pointType != other.pointType) return false
        if (departureTimeEstimated != other.departureTimeEstimated) return false
        if (departureTimePlanned != other.departureTimePlanned) return false
        if (arrivalTimeEstimated != other.arrivalTimeEstimated) return false
        if (arrivalTimePlanned != other.arrivalTimePlanned) return false

        return true
    }

    /**
     * Uses the 31 multiplier with nulls hashing as 0. Overflow simply wraps.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (coord?.hashCode() ?: 0)
        result = 31 * result + (disassembledName?.hashCode() ?: 0)
        result = 31 * result + isBest.hashCode()
        result = 31 * result + matchQuality.hashCode()
        // Recurses through the whole parent chain, so the cost grows with its depth.
        result = 31 * result + (parent?.hashCode() ?: 0)
        result = 31 * result + (niveau?.hashCode() ?: 0)
        result = 31 * result + (streetName?.hashCode() ?: 0)
        result = 31 * result + (buildingName?.hashCode() ?: 0)
        result = 31 * result + (properties?.hashCode() ?: 0)
        result = 31 * result + isGlobalId.hashCode()
        result = 31 * result + (pointType?.hashCode() ?: 0)
        result = 31 * result + (departureTimeEstimated?.hashCode() ?: 0)
        result = 31 * result + (departureTimePlanned?.hashCode() ?: 0)
        result = 31 * result + (arrivalTimeEstimated?.hashCode() ?: 0)
        result = 31 * result + (arrivalTimePlanned?.hashCode() ?: 0)
        return result
    }
}
