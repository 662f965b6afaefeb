package og

import gis.model.GisMapFeature
import http.ResponseError
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import ticketing.data.GisArea
import ticketing.data.GisObjects
import ticketing.data.TariffRegion
import ticketing.http.ApiResponse

/**
 * The GIS feature query (WFS GetFeature) for the areas of [regions]: [payload] is the JSON body that
 * GisModule posts to the tariff-region GIS service; each feature id is "net:regionId".
 */
class GisWFSRequest(private val regions: List<TariffRegion>) {
    val payload: String
        get() = buildJsonObject {
            put("service", "WFS")
            put("request", "GetFeature")
            put("typeNames", TYPE_NAME)
            putJsonArray("featureIds") { regions.forEach { add("${it.net}:${it.id}") } }
        }.toString()

    /** The features found (gis.model.GisMapObjects) or the service's error. */
    @Serializable
    class Response(
        val features: List<GisMapFeature> = emptyList(),
        override val error: ResponseError? = null,
    ) : ApiResponse {
        fun toGisObjects() = GisObjects(features.map {
            with(it.properties) {
                GisArea(gisId, drawClass, sortKey, center, niveau, zIndex, name.firstOrNull() ?: "", it.geometry.coordinates)
            }
        })
    }

    companion object {
        const val TYPE_NAME = "TariffRegion"
    }
}
