package gis.provider.source

/** A GIS data file. */
interface DataSource {
    fun readText(): String
    fun readBytes(): ByteArray
    fun readRange(range: IntRange): ByteArray
}
