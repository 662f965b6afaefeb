package gis.model

import cd.Serializable

/**
 * Top-level holder for a list of map features, which may be empty.
 */
@Serializable
class GisMapObjects(
    val features: List<GisMapFeature>
)
