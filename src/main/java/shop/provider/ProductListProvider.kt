/*
 * Serves localized shop product lists for a locale, either from CacheStore or freshly from the
 * generator, in three variants: trip results, the full list and externally purchasable products.
 * Each public method builds a locale-keyed cache id and returns a localized copy of a cached list
 * unless ignoreCache is set. Otherwise it asks the generator, caches the raw list with a TTL and
 * localizes it on the way out. The full-list variant also sets favourite flags through the
 * personalization provider, and two variants hand the raw list to TicketStorage. Localization
 * builds new objects with copy, so it does not alter the lists put into the cache.
 */
package shop.provider

import app.ticket.CacheStore
import app.ticket.storage.TicketStorage
import ticketing.Product
import ticketing.TicketManager
import ticketing.blueprint.ProductListGenerator
import ticketing.data.LoginParameters
import ticketing.error.TicketingError

/**
 * When either resumeUpdateProductsIsFavourite or personalizationNetworkProvider is null, favourite
 * handling only resets every flag to false.
 */
internal class ProductListProvider(
    private val resumeUpdateProductsIsFavourite: LoginParameters?,
    private val generator: ProductListGenerator,
    private val personalizationNetworkProvider: PersonalizationNetworkProvider?,
) {

    /**
     * Mutates the given products in place: all flags are cleared first, then set from the
     * favourite keys fetched with the login's access token, so any missing dependency or failed
     * fetch leaves every flag false rather than stale; a null or empty list is left alone and
     * triggers no network call.
     */
    private suspend fun updateProductsIsFavourite(products: List<Product>?) {
        if (products.isNullOrEmpty()) return

        for (product in products) {
            product.isFavourite = false
        }

        // Without login parameters, an access token or a personalization backend no favourites
        // can be loaded
        val login = resumeUpdateProductsIsFavourite ?: return
        val token = login.accessToken
        val provider = personalizationNetworkProvider ?: return

        // A null first element ends here with all flags false, and the returned error is ignored.
        val favourites = provider.getFavouriteProducts(token).first ?: return
        // Favourites without a key are dropped; with keys "A" and "B", a product with efaId "B"
        // becomes a favourite and one with "C" does not.
        val hashMap = favourites.mapNotNull { it.key }.toHashSet()

        for (product in products) {
            product.isFavourite = hashMap.contains(product.efaId)
        }
    }

    /**
     * Uses TicketManager.localize on the raw map when one exists and keeps the stored text
     * otherwise; children get the same treatment, but their own childProducts are kept as they
     * are.
     */
    private fun localizeProducts(products: List<Product>): List<Product> {
        return products.map {
            it.copy(
                description = if (it.rawDescriptionMap == null) it.description else TicketManager.localize(it.rawDescriptionMap),
                shortDescription = if (it.rawShortDescriptionMap == null) it.shortDescription else TicketManager.localize(it.rawShortDescriptionMap),
                childProducts = it.childProducts.map { child ->
                    child.copy(
                        description = if (child.rawDescriptionMap == null) child.description else TicketManager.localize(child.rawDescriptionMap),
                        shortDescription = if (child.rawShortDescriptionMap == null) child.shortDescription else TicketManager.localize(child.rawShortDescriptionMap),
                    )
                },
            )
        }
    }

    suspend fun getTripResultsProductList(
        locale: String,
        ignoreCache: Boolean,
    ): Pair<List<Product>?, TicketingError?> {
        val id = "Shop/OriginalTripResultsProductList-$locale"
        if (!ignoreCache) {
            val cached = CacheStore.get<List<Product>>(id)
            if (cached != null) {
                return Pair(localizeProducts(cached), null)
            }
        }

        val networkResponse = generator.generateProductListForTripResults(locale)
        val result = networkResponse.first
        // A null or empty result is passed back with the generator's error and is not cached, so
        // this variant never caches an empty list.
        if (result.isNullOrEmpty()) {
            return networkResponse
        }
        // All three variants use this same TTL value.
        CacheStore.putWithTtl(id, result, 32850000)
        // Passes false here, while getProductList passes true.
        TicketStorage.setProductList(result, false)
        return Pair(localizeProducts(result), null)
    }

    suspend fun getProductList(locale: String, ignoreCache: Boolean): Pair<List<Product>?, TicketingError?> {
        val id = "Shop/ProductList-$locale"
        if (!ignoreCache) {
            val products = CacheStore.get<List<Product>>(id)
            if (products != null) {
                // Favourites are recomputed on every cache hit, so cached lists follow the current
                // login, and TicketStorage is refreshed on hits as well.
                updateProductsIsFavourite(products)
                TicketStorage.setProductList(products, true)
                return Pair(localizeProducts(products), null)
            }
        }

        val networkResponse = generator.generateProductList(locale)
        val result = networkResponse.first
        // Any error is returned as-is even if a list came with it, but an empty list without an
        // error is cached, unlike the trip-results variant.
        if (networkResponse.second != null || result == null) {
            return networkResponse
        }

        // Flags are set before caching, so the cached objects carry them.
        updateProductsIsFavourite(result)
        CacheStore.putWithTtl(id, result, 32850000)
        TicketStorage.setProductList(result, true)
        return Pair(localizeProducts(result), null)
    }

    suspend fun getExternalProductList(
        locale: String,
        ignoreCache: Boolean,
    ): Pair<List<Product>?, TicketingError?> {
        val id = "Shop/ExternalProductList-$locale"
        if (!ignoreCache) {
            val cached = CacheStore.get<List<Product>>(id)
            // An empty cached list counts as a miss and triggers a new fetch.
            if (!cached.isNullOrEmpty()) {
                return Pair(localizeProducts(cached), null)
            }
        }

        val networkResponse = generator.generateProductList(locale, true)
        // Example: of three products with one marked canBePurchasedExternally, only that one is
        // cached and returned.
        val result = networkResponse.first?.filter { it.canBePurchasedExternally }
        // The filtered list is cached and returned even if the generator also reported an error,
        // which is passed along with it.
        if (result != null) {
            CacheStore.putWithTtl(id, result, 32850000)
            return Pair(localizeProducts(result), networkResponse.second)
        }

        // Reached only when the generator returned no list at all.
        return networkResponse
    }
}
