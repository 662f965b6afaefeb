package app.storage

/** Barcodes of purchased tickets, by purchase id. */
interface BarcodeStorage {
    fun saveBarcode(purchaseId: String, barcode: String)
    fun getBarcode(purchaseId: String): String
}
