/*
 * One serializable map feature, pairing a geometry with the properties that describe it.
 */
package gis.model

import kotlinx.serialization.Serializable

@Serializable
class GisMapFeature(
    val geometry: GisMapGeometry,
    val properties: GisMapFeatureProperties
)
