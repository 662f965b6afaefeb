/*
 * Serializable wrapper holding a list of map features under the key "features".
 */
package gis.model

import kotlinx.serialization.Serializable

@Serializable
class GisMapObjects(
    val features: List<GisMapFeature>
)
