/*
 * Holds one decoded vehicle message: line name, direction, next stop, identifiers, a services byte
 * and the raw bytes.
 */
package app.torvero.parser

class Line(
    val name: String? = null,
    val direction: String? = null,
    val nextStop: String? = null,
    val vehicleId: String? = null,
    val uuid: String? = null,
    val services: Byte = 0,
    val efaId: String? = null,
    val bytes: ByteArray? = null
) {
    /**
     * Equality uses only name and direction, so two messages for the same line and direction
     * compare equal even if the stop, vehicle or bytes differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Line

        if (name != other.name) return false
        if (direction != other.direction) return false

        return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal lines share a hash.
     */
    override fun hashCode(): Int {
        var result = name?.hashCode() ?: 0
        result = 31 * result + (direction?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Line(name=$name, direction=$direction, nextStop=$nextStop, vehicleId=$vehicleId, uuid=$uuid, services=$services, efaId=$efaId, bytes=${bytes?.contentToString()})"
    }
}
