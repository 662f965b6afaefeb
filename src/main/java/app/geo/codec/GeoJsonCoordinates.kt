package app.geo.codec

import app.common.geojson.BoundingBox
import app.common.geojson.Position
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

/**
 * Writes the values as a JSON array of numbers to a [writer]
 */
fun DoubleArray.writeDoubleArray(writer: Appendable) {

    // [0,1]
    writer.append("[")

    for (i in this.indices) {
        val coordinate = this[i]
        // The comma goes before every element but the first, so an empty array gives [].
        if (i > 0) writer.append(",")
        // Uses Double.toString, so 1 is written as "1.0".
        writer.append("$coordinate")
    }

    writer.append("]")
}
/**
 * Writes a MultiPolygon (a list of polygons) to a [writer]
 */
fun List<List<List<Position>>>.writeMultiPolygon(writer: Appendable) {

    // [[[[0,1],[0,1],[0,1]]],[[[0,1],[0,1],[0,1]]]]
    writer.append("[")

    // Each polygon nests three levels deeper, e.g. one triangle gives
    // [[[[0.0,1.0],[1.0,1.0],[0.0,0.0]]]].
    for (i in this.indices) {
        val polygon = this[i]
        if (i > 0) writer.append(",")
        polygon.writePolygon(writer = writer)
    }

    writer.append("]")
}
/**
 * Writes a Polygon (a list of rings) to a [writer]
 */
fun List<List<Position>>.writePolygon(writer: Appendable) {

    // [[[0,1],[0,1],[0,1]],[[0,1],[0,1],[0,1],[0,1]]]
    writer.append("[")

    for (j in this.indices) {
        val polygonRing = this[j]
        if (j > 0) writer.append(",")
        polygonRing.writeRing(writer = writer)
    }

    writer.append("]")
}
/**
 * Writes a Ring (a list of positions) to a [writer]
 */
fun List<Position>.writeRing(writer: Appendable) {

    // [[0,1],[0,1],[0,1]]
    writer.append("[")

    for (j in this.indices) {
        val position = this[j]
        if (j > 0) writer.append(",")
        position.writePosition(writer = writer)
    }

    writer.append("]")
}
/**
 * Writes a single Position to a [writer]
 */
fun Position.writePosition(writer: Appendable) {

    // [0,1]
    writer.append("[")

    // Same output as writeDoubleArray on the coordinates, e.g. [1.0,2.0].
    val coordinates = this.coordinates
    for (i in coordinates.indices) {
        val coordinate = coordinates[i]
        if (i > 0) writer.append(",")
        writer.append("$coordinate")
    }

    writer.append("]")
}

fun JsonArray.toBoundingBox(): BoundingBox {

    val list = ArrayList<Double>()
    for (item in this) {

        // A non-primitive or non-numeric element throws, and the element count is never checked.
        val v = item.jsonPrimitive.double
        list.add(v)
    }
    val coordinates = list.toDoubleArray()

    return BoundingBox(coordinates)
}

fun JsonArray.toPosition(): Position {

    // Needs at least two elements, or the index throws. A third, if present, is passed on, and any
    // further elements are ignored.
    return Position(
        this[0].jsonPrimitive.double,
        this[1].jsonPrimitive.double,
        this.getOrNull(2)?.jsonPrimitive?.double
    )
}
