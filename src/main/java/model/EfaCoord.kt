/*
 * Pairs a coordinate with optional altitude and number properties, and uses a custom serializer
 * for its wire form.
 */
package model

import app.geo.Coordinate
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A coordinate with optional [CoordProperties].
 */
@Serializable(with = EfaCoordSerializer::class)
data class EfaCoord(val coord: Coordinate, val properties: CoordProperties?) {
	@Serializable
	@SerialName("net.belteria.efa.model.EFACoord.Properties")
	data class CoordProperties(@SerialName("z") val altitude: Double? = null, @SerialName("n") val number: Int? = null) {
		override fun toString() = "Properties(z=$altitude, n=$number)"
	}

	/**
	 * These accessors flatten the nested values. Number and altitude are null both when properties
	 * is null and when that single property is absent.
	 */
	val lat: Double get() = coord.lat
	val lon: Double get() = coord.lon
	val number: Int? get() = properties?.number
	val altitude: Double? get() = properties?.altitude

	override fun toString() = "EFACoord(coord=$coord, properties=$properties)"
}
