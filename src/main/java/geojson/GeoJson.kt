/*
 * Parses GeoJSON text into a small sealed tree. A Polygon holds rings of positions, a MultiPolygon
 * holds a list of such ring lists, and a GeometryCollection nests any of the three recursively.
 * Each position puts latitude first. Any other type, or a missing coordinates or geometries
 * member, throws.
 */
package geojson

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The GeoJSON geometries that the region data uses, read from their JSON text. */
sealed class GeoJsonParser {
    /** One position; x is the latitude (the second GeoJSON value), y the longitude. */
    class Position(val x: Double, val y: Double)

    companion object {
        /**
         * Json.parseToJsonElement throws on malformed text before any geometry is read.
         */
        fun parse(text: String): GeoJsonParser = parse(Json.parseToJsonElement(text))

        private fun parse(element: JsonElement): GeoJsonParser {
            val obj = element.jsonObject
            // A missing type becomes null here and falls to the error branch.
            return when (val type = obj["type"]?.jsonPrimitive?.content) {
                "Polygon" -> GeoJsonPolygon(rings(obj["coordinates"]!!.jsonArray))
                "MultiPolygon" -> GeoJsonMultiPolygon(obj["coordinates"]!!.jsonArray.map { rings(it.jsonArray) })
                "GeometryCollection" -> GeoJsonGeometryCollection(obj["geometries"]!!.jsonArray.map { parse(it) })
                else -> throw IllegalArgumentException("Unsupported GeoJSON type $type")
            }
        }

        private fun rings(array: JsonArray) = array.map { ring ->
            ring.jsonArray.map { val p = it.jsonArray; Position(p[1].jsonPrimitive.double, p[0].jsonPrimitive.double) }
        }
    }
}

class GeoJsonPolygon(val coordinates: List<List<GeoJsonParser.Position>>) : GeoJsonParser()
class GeoJsonMultiPolygon(val coordinates: List<List<List<GeoJsonParser.Position>>>) : GeoJsonParser()
class GeoJsonGeometryCollection(val geometries: List<GeoJsonParser>) : GeoJsonParser()
