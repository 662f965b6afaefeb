/*
 * Serializable attributes of a map feature; featureClass reads the JSON key "class", and name,
 * startNiveau, niveau and zIndex take their defaults when absent.
 */
package gis.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import app.geo.Coordinate2d

@Serializable
class GisMapFeatureProperties(
    @SerialName("class")
    val featureClass: String,
    val gisLayer: String?,
    val gisId: Long,
    val drawClass: Int,
    val sortKey: Long,
    val name: List<String> = emptyList(),
    val center: Coordinate2d,
    val startNiveau: Int = 0,
    val niveau: Int = 0,
    val zIndex: Int = 0
)
