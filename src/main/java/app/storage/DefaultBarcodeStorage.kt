/*
 * Keeps a map from purchase id to barcode in memory, decoded once from a JSON string in a
 * PreferenceStore when the object is built, and written back whole after each save. Lookups read
 * only the in-memory map, and clear empties both the map and the stored entry.
 */
package app.storage

import app.ticket.PreferenceStore
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.encodeToString
import ticketing.JsonConfigs

class DefaultBarcodeStorage : BarcodeStorage {

    private val storageKey = "BarcodeMapKey"
    private val storage = PreferenceStore()
    private var barcodes: MutableMap<String, String> =
        storage.getString(storageKey, "").takeIf { it.isNotEmpty() }?.let {
            JsonConfigs.capitalizedJson.decodeFromString(MapSerializer(String.serializer(), String.serializer()), it) as MutableMap<String, String>
        } ?: mutableMapOf()

    private fun persist() {
        if (barcodes.isEmpty()) return

        val json = JsonConfigs.capitalizedJson.encodeToString(barcodes)
        storage.putString(storageKey, json)
    }

    override fun saveBarcode(purchaseId: String, barcode: String) {
        barcodes[purchaseId] = barcode
        persist()
    }

    /**
     * An unknown id yields an empty string, not null.
     */
    override fun getBarcode(purchaseId: String): String = barcodes[purchaseId] ?: ""

    fun clear() {
        barcodes.clear()
        storage.remove(storageKey)
    }
}
