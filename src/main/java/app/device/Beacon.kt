/*
 * Holds one beacon sighting whose identity is the uuid, major and minor triple. Equality, hashing
 * and ordering all use only those three fields, so distance and rssi never affect set membership
 * or sort order.
 */
package app.device

class Beacon(
    val uuid: String,
    val major: Int,
    val minor: Int,
    val distance: Double,
    private val rssi: Int
) : Comparable<Beacon> {
    private val _stats = TravelMode()
    
    /**
     * Orders by uuid string, then major, then minor, which stays consistent with equals.
     */
    override fun compareTo(other: Beacon): Int {
        return when {
            uuid != other.uuid -> uuid.compareTo(other.uuid)
            major != other.major -> major.compareTo(other.major)
            else -> minor.compareTo(other.minor)
        }
    }
    
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        
        other as Beacon
        
        if (uuid != other.uuid) return false
        if (major != other.major) return false
        if (minor != other.minor) return false
        
        return true
    }
    
    /**
     * Uses the usual 31-multiplier combination of the same three fields that equals compares.
     */
    override fun hashCode(): Int {
        var result = uuid.hashCode()
        result = 31 * result + major
        result = 31 * result + minor
        return result
    }
    
    override fun toString(): String {
        return "Beacon(uuid=$uuid, major=$major, minor=$minor, distance=$distance, rssi=$rssi)"
    }
}
