/*
 * Holds data-version metadata decoded from JSON, and only format and name are public.
 */
package gis.provider.source

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * データバージョン情報
 */
@Serializable
data class DataVersion(
    val format: Int,
    val name: String,
    private val date: Int,
    private val time: Int,
    private val mapName: String,
    private val mapUnit: Int,
    private val checkSum: Int,
    private val stops: Int,
    private val links: Int,
    private val beacons: Int
) {
    companion object {
        /**
         * DataSource から DataVersion を生成
         */
        fun fromSource(source: DataSource): DataVersion =
            source.readText().let { json ->
                Json.decodeFromString<DataVersion>(json)
            }
    }
}
