/*
 * Stores a product list in one of two JSON files, picked by the constructor flag, wrapped in a
 * private entry that carries a timestamp. Loads return the in-memory copy once it is set and
 * otherwise decode the file. Saves set memory first and then write the file, or delete it when
 * given null. The timestamp is set only when the first entry is created and is kept on every later
 * update.
 */
package app.ticket.storage

import app.device.DateTime
import app.device.Iso8601DateTimeSerializer
import app.device.JsonProvider
import app.ticket.ContextHolder
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import storage.file.FileUtils
import ticketing.Product

internal class ProductListFilePersistence(isDigitalVoucher: Boolean) {

    /**
     * The file is fixed for the life of the instance; instances built with different flags never
     * share a file or a cache.
     */
    private val file = if (isDigitalVoucher) {
        ContextHolder.context.store
            .filesFile(
                "shop/storage/productlist_dv.json"
            )
    } else {
        ContextHolder.context.store
            .filesFile(
                "shop/storage/productlist_na.json"
            )
    }

    private var cache: Entry? = null

    init {
        FileUtils.makeDirs(file.absolutePath.substringBeforeLast('/'))
    }

    /**
     * Nested and private, so it is separate from the package-level Entry and serializes a
     * productList field instead of orders.
     */
    @Serializable
    private data class Entry(
        @Serializable(with = Iso8601DateTimeSerializer::class)
        val timestamp: DateTime,
        val productList: List<Product>,
    )

    private fun loadCache(): Entry? {
        return runCatching {
            cache ?: run {
                // A missing file returns null without caching it, so the file is checked again on
                // the next call.
                if (!file.exists()) return null
                file.readText()
                    ?.let { JsonProvider.json.decodeFromString<Entry?>(it) }
                    .also { cache = it }
            }
        }.onFailure {
            ProductListStorageLog.logger.e(
                throwable = it,
                tag = { "Failed to decode saved productlist in file ${file.absolutePath}" },
            )
            // Deletes the unreadable file so that the next update writes a new entry.
            file.deleteRecursively()
        }.getOrNull()
    }

    private fun saveCache(entry: Entry?) {
        // The cache changes even if the write below fails, so this instance keeps returning the
        // new list.
        cache = entry
        if (entry == null) {
            file.deleteRecursively()
        } else {
            runCatching {
                val content = JsonProvider.json.encodeToString(entry)
                file.createFile()
                file.writeText(content)
                file.touch()
            }.onFailure {
                ProductListStorageLog.logger.e(
                    throwable = it,
                    tag = { "Failed to save productlist in file ${file.absolutePath}" },
                )
            }
        }
    }

    fun getProductList(): List<Product>? {
        return loadCache()?.productList
    }

    fun updateProductList(productList: List<Product>) {
        val entry = loadCache()
        if (entry == null) {
            saveCache(Entry(timestamp = DateTime(), productList = productList))
        } else {
            // The whole list is replaced, not merged, and the original timestamp is kept.
            val newEntry = entry.copy(productList = productList)
            saveCache(newEntry)
        }
    }

}
