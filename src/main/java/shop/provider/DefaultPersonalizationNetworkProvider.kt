/*
 * Wraps the personalization backend calls in PersonalizationModule for favourite products, saved
 * external products, ticket entitlements and permit image uploads, and puts CacheStore in front of
 * them. Every overriding method returns a Pair of result and TicketingError, which it takes from
 * the exception of a failed Result. Reads return a cached value when one exists. Writes change the
 * cache: favourites are patched in place on add and remove, saved external products are evicted on
 * save and delete, and entitlement lists are evicted by key prefix on image upload. Each call
 * builds its URLs from personalizationBackend.baseUrl at the time of the call.
 */
package shop.provider

import app.device.DateTime
import app.logging.LoggerFactory
import app.ticket.CacheStore
import app.ticketing.api.EntitlementUploadData
import app.error.ErrorCode
import app.ticketing.extensions.createEvent
import http.PersonalizationBackend
import personalization.PersonalizationTicket
import personalization.TicketEntitlement
import personalization.TicketProperty
import ticketing.error.TicketingException
import ticketing.error.TicketingError
import ticketing.http.PersonalizationModule
import ticketing.Product
import kotlin.coroutines.cancellation.CancellationException

class DefaultPersonalizationNetworkProvider(
    personalizationBackend: PersonalizationBackend,
) : PersonalizationNetworkProvider() {
    /**
     * No shown code calls the private setter, so every request uses the backend passed to the
     * constructor.
     */
    var personalizationBackend: PersonalizationBackend = personalizationBackend
        private set

    private val logger = LoggerFactory.getLogger("DefaultPersonalizationNetworkProvider")

    /**
     * Returns null when nothing is stored under CACHE_KEY_FAV. Callers treat null as "not cached"
     * and then leave the cache alone.
     */
    private fun getCachedFavouriteProducts(): List<PersonalizationTicket>? =
        CacheStore.get<List<PersonalizationTicket>>(key = CACHE_KEY_FAV)

    // region Favorite products (Personalization Module - /OData/Ticket)
    override suspend fun getFavouriteProducts(
        authToken: String,
    ): Pair<List<PersonalizationTicket>?, TicketingError?> {
        // Any non-null cached list counts as a hit, an empty list included, so no network call is
        // made until the entry is replaced or evicted.
        getCachedFavouriteProducts()?.let { return Pair(it, null) }

        val response = PersonalizationModule.requestFavouriteProducts(
            baseUrl = personalizationBackend.baseUrl,
            accessToken = authToken,
        )
        // On failure this is null and nothing is cached, so the next call goes to the network
        // again.
        val products = response.getOrNull()?.items

        products?.let {
            CacheStore.put(key = CACHE_KEY_FAV, value = it)
        }

        return Pair(
            products,
            if (response.isSuccess) {
                null
            } else {
                (response.exceptionOrNull() as TicketingException).error
            },
        )
    }

    override suspend fun addFavouriteProduct(
        product: Product,
        customerId: Long,
        authToken: String,
    ): Pair<PersonalizationTicket?, TicketingError?> {
        // The only difference from the event built in saveExternalProduct is the usage value: 0
        // here, 2 there.
        val event = product.createEvent(userId = customerId, usage = 0)

        val firebaseEvent = PersonalizationModule.saveFavouriteProduct(
            favouriteTicket = event,
            baseUrl = personalizationBackend.baseUrl,
            accessToken = authToken,
        )

        // The cache is appended to only when a favourites list is already cached. Otherwise
        // nothing is stored, and the next getFavouriteProducts fetches the full list. Nothing is
        // deduplicated, so adding the same ticket twice puts it in the cached list twice.
        firebaseEvent.getOrNull()?.let {
            getCachedFavouriteProducts()?.let { products ->
                CacheStore.put(
                    key = CACHE_KEY_FAV,
                    value = products + it,
                )
            }
        }

        return Pair(
            firebaseEvent.getOrNull(),
            if (firebaseEvent.isSuccess) {
                null
            } else {
                (firebaseEvent.exceptionOrNull() as TicketingException).error
            },
        )
    }

    override suspend fun deleteExternalProduct(
        ticketId: String,
        authToken: String,
    ): Pair<String?, TicketingError?> {
        // The cache is evicted before the request, so it is cleared even when the delete fails.
        // The next requestSavedExternalProducts then fetches from the backend.
        CacheStore.remove(key = CACHE_KEY_SAVED_EXTERNAL_PRODUCTS)
        val eventId = PersonalizationModule.deleteSavedExternalProduct(
            ticketUrl = "${personalizationBackend.baseUrl}/OData/Ticket($ticketId)",
            accessToken = authToken,
        )

        return Pair(
            eventId.getOrNull(),
            if (eventId.isSuccess) {
                null
            } else {
                (eventId.exceptionOrNull() as TicketingException).error
            },
        )
    }

    override suspend fun removeFavouriteProduct(
        ticketId: String,
        authToken: String,
    ): Pair<String?, TicketingError?> {
        // ticketId goes into the OData key syntax unchanged, e.g. "42" gives
        // ".../OData/Ticket(42)".
        val endpointUrl = "${personalizationBackend.baseUrl}/OData/Ticket($ticketId)"
        logger.debug { "removeFavouriteProduct: $endpointUrl" }

        val eventId = PersonalizationModule.deleteFavouriteProduct(
            ticketUrl = endpointUrl,
            accessToken = authToken,
        )

        val error = when {
            eventId.isSuccess -> null
            else -> (eventId.exceptionOrNull() as TicketingException).error
        }

        // The cached list is patched only after a successful delete. The match is on the string
        // form of the id, so id 42 is removed for ticketId "42". A null id becomes "null" and is
        // kept.
        if (error == null) {
            getCachedFavouriteProducts()
                ?.let {
                    it.filter { product ->
                        product.id.toString() != ticketId
                    }
                }
                ?.let {
                    CacheStore.put(key = CACHE_KEY_FAV, value = it)
                }
        }

        return Pair(eventId.getOrNull(), error)
    }
    // endregion

    // region Saved external products (Personalization Module - /OData/Ticket)
    override suspend fun requestSavedExternalProducts(
        authToken: String,
    ): Pair<List<PersonalizationTicket>?, TicketingError?> {
        val products = CacheStore.get<List<PersonalizationTicket>>(key = CACHE_KEY_SAVED_EXTERNAL_PRODUCTS)
        products?.let {
            return Pair<List<PersonalizationTicket>?, TicketingError?>(products, null)
        }

        val response = PersonalizationModule.requestSavedExternalProducts(
            baseUrl = personalizationBackend.baseUrl,
            accessToken = authToken,
        )

        val error = when {
            response.isSuccess -> null
            else -> (response.exceptionOrNull() as TicketingException).error
        }
        // delete expired external products, then keep only the unexpired ones
        val items = response
            .getOrNull()
            ?.items
        // The result of this chain is thrown away. It runs only for its effect, deleting one by
        // one each item whose validUntil is before now. Errors from those deletes (.second) are
        // dropped, and items with a null id are skipped. Each delete evicts the saved-external
        // cache, but that happens before the put below, so the filtered list still ends up cached.
        items
            ?.filter { item -> item.validUntil?.let { it < DateTime() } ?: false }
            ?.map { item ->
                item.id?.let { productId ->
                    deleteExternalProduct(
                        ticketId = productId.toString(),
                        authToken = authToken,
                    ).second
                }
                item
            }
        // Items with no validUntil count as unexpired. Expired items are left out here even if
        // their delete failed or was skipped.
        val unExpiredProducts = items
            ?.filterNot { item -> item.validUntil?.let { it < DateTime() } ?: false }

        // A successful response with null items also returns (null, null) and caches nothing.
        val entry = if (error == null && unExpiredProducts != null) {
            CacheStore.put(
                key = CACHE_KEY_SAVED_EXTERNAL_PRODUCTS,
                value = unExpiredProducts,
            )

            Pair(unExpiredProducts, null)
        } else {
            Pair<List<PersonalizationTicket>?, TicketingError?>(
                null,
                error,
            )
        }

        return entry
    }

    override suspend fun requestTicketEntitlements(
        authToken: String,
        withDocument: Boolean,
        usage: Int?,
        ticketId: String?,
        forceRefresh: Boolean,
    ): Pair<List<TicketEntitlement>?, TicketingError?> {
        // Builds an OData query from the flags. For example, withDocument=false, usage=1 and
        // ticketId=null give
        // "/OData/TicketEntitlement?$expand=Ticket&$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status&$filter=(Usage%20eq%201)&".
        // The trailing "&" is always there, because expandItems is never empty.
        try {
            val expandItems = mutableListOf("Ticket")
            val filterItems: MutableList<String> = mutableListOf()
            val selectItems: MutableList<String> =
                mutableListOf("ID", "UserID", "Created", "Annotation", "EligibleUntil", "EligibleFrom", "Approved", "Usage", "Status")
            if (withDocument) {
                expandItems.add("EntitlementDocument")
                selectItems.add("Document")
            }
            // Spaces are sent already encoded as %20. usage and ticketId go into the filter as
            // they are, and several filters are joined with "%20and%20".
            if (usage != null) filterItems.add("(Usage%20eq%20$usage)")
            if (ticketId != null) filterItems.add("(ID%20eq%20$ticketId)")
            val endpointUrl = "/OData/TicketEntitlement?" +
                expandItems.buildPayload(separator = ",", prefix = "\$expand=", postfix = "&") +
                selectItems.buildPayload(separator = ",", prefix = "\$select=", postfix = "&") +
                filterItems.buildPayload(separator = "%20and%20", prefix = "\$filter=", postfix = "&")
            // The key is "Personalization" plus the query, so it starts with
            // CACHE_KEY_ENTITLEMENT_ITEMS, and uploadPermitImage's prefix removal clears every
            // variant. Each combination of flags is cached separately.
            val cacheData = "Personalization$endpointUrl"
            if (!forceRefresh) {
                val cache = CacheStore.get<List<TicketEntitlement>>(key = cacheData)
                if (cache != null) return Pair(cache, null)
            }
            // The endpoint starts with "/", so a trailing slash on the base URL is removed to
            // avoid "//".
            val ts = personalizationBackend.baseUrl.trimEnd('/')
            val items = PersonalizationModule.requestTicketEntitlements(
                baseUrl = "$ts$endpointUrl",
                accessToken = authToken,
            )
            val error = if (items.isSuccess) null else (items.exceptionOrNull() as TicketingException).error
            val response = items.getOrNull()
            // The error is checked first. A success whose value is null falls through to
            // InternalError.
            if (error != null) {
                logger.error { "Error ($error) while requesting entitlement." }
                return Pair(null, error)
            } else if (response != null) {
                logger.info { "Entitlement response : $response" }
                CacheStore.put(key = cacheData, value = response.entitlements)
                return Pair(response.entitlements, null)
            } else {
                logger.error { "Unknown error while entitlement agreement." }
                return Pair(null, TicketingError.fromErrorCode(ticketing.error.ErrorCode.InternalError))
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, instead of the generic
            // catch below turning it into an InternalError result.
            throw e
        } catch (e: Exception) {
            logger.error { "Exception thrown while getting entitlement: $e, stacktrace: ${e.stackTraceToString()}" }
            return Pair(null, TicketingError.fromErrorCode(ticketing.error.ErrorCode.InternalError))
        }
    }

    suspend fun requestTicketEntitlements(
        authToken: String,
        forceRefresh: Boolean,
    ): List<TicketEntitlement> {
        // A failed request yields an empty list, which is not cached. A successful result is
        // returned by later non-forced calls until forceRefresh or the prefix removal in
        // uploadPermitImage.
        if (!forceRefresh) {
            // This overload uses a different request and the fixed CACHE_KEY_ENTITLEMENT key, so
            // its cache does not share entries with the query-keyed override above.
            CacheStore.get<List<TicketEntitlement>>(key = CACHE_KEY_ENTITLEMENT)?.let {
                return it
            }
        }

        val entitlements = PersonalizationModule.requestTicketPermissions(
            baseUrl = personalizationBackend.baseUrl,
            accessToken = authToken,
        ).getOrNull()?.entitlements ?: return emptyList()

        CacheStore.put(key = CACHE_KEY_ENTITLEMENT, value = entitlements)

        return entitlements
    }

    override suspend fun saveExternalProduct(
        product: Product,
        customerId: Long,
        authToken: String,
    ): Pair<PersonalizationTicket?, TicketingError?> {
        // Evicted before the save whatever its outcome, so the next requestSavedExternalProducts
        // refetches the list, new item included.
        CacheStore.remove(key = CACHE_KEY_SAVED_EXTERNAL_PRODUCTS)

        val event = product.createEvent(userId = customerId, usage = 2)

        val firebaseEvent = PersonalizationModule.saveExternalProduct(
            externalTicket = event,
            baseUrl = personalizationBackend.baseUrl,
            accessToken = authToken,
        )

        val data = firebaseEvent.getOrNull()
        val error = if (firebaseEvent.isSuccess) {
            null
        } else {
            (firebaseEvent.exceptionOrNull() as TicketingException).error
        }

        // A successful Result with null data returns (null, null).
        val entry = when {
            error != null || data == null -> Pair<PersonalizationTicket?, TicketingError?>(
                null,
                error,
            )

            else -> {
                val cachedProduct = data

                val ticketProperties = mutableListOf<TicketProperty>()
                // Only the areas of the first relation key are used. They become properties in
                // order: the first is originZone, the middle ones are viaZone1, viaZone2 and so
                // on, and the last is targetZone. With areas [A, B, C, D] that gives origin A,
                // via1 B, via2 C, target D. One area gives only originZone, and two give origin
                // and target. Each value is "areaId" or "areaId;areaName".
                val areas = product.mainTicketDetail?.relationKeys?.firstOrNull()?.areas

                if (areas.isNullOrEmpty()) {
                    // no areas to add to ticket properties
                } else {
                    val startZone = areas.first()
                    // Non-null assertion: a saved ticket without an id throws here, and this
                    // method catches nothing.
                    val ticketId = data.id!!
                    val startZoneProperty = PersonalizationModule.saveTicketProperty(
                        ticketProperty = TicketProperty(
                            ticketId = ticketId,
                            key = "originZone",
                            value = "${startZone.areaId}" +
                                (if (startZone.areaName.isNullOrEmpty()) "" else ";${startZone.areaName}"),
                        ),
                        baseUrl = personalizationBackend.baseUrl,
                        accessToken = authToken,
                    )
                    // A failed property save comes back as an error in the returned pair.
                    ticketProperties.add(
                        startZoneProperty.getOrNull() ?: return Pair(null, (startZoneProperty.exceptionOrNull() as TicketingException).error),
                    )

                    val intermediateZones = when {
                        // subList(1, lastIndex) leaves out the first and last areas, so via zones
                        // exist only when there are three or more areas.
                        areas.size > 2 -> areas.subList(1, areas.lastIndex)
                        else -> emptyList()
                    }
                    // via zones are numbered starting at 1
                    intermediateZones.withIndex().forEach { (index, zone) ->
                        val zoneProperty = PersonalizationModule.saveTicketProperty(
                            ticketProperty = TicketProperty(
                                ticketId = ticketId,
                                key = "viaZone${index + 1}",
                                value = "${zone.areaId}" +
                                    (if (zone.areaName.isNullOrEmpty()) "" else ";${zone.areaName}"),
                            ),
                            baseUrl = personalizationBackend.baseUrl,
                            accessToken = authToken,
                        )
                        ticketProperties.add(
                            zoneProperty.getOrNull() ?: return Pair(null, (zoneProperty.exceptionOrNull() as TicketingException).error),
                        )
                    }

                    val endZone = when {
                        areas.size > 1 -> areas.last()
                        else -> null
                    }

                    endZone?.let { zone ->
                        val endZoneProperty = PersonalizationModule.saveTicketProperty(
                            ticketProperty = TicketProperty(
                                ticketId = ticketId,
                                key = "targetZone",
                                value = "${zone.areaId}" +
                                    (if (zone.areaName.isNullOrEmpty()) "" else ";${zone.areaName}"),
                            ),
                            baseUrl = personalizationBackend.baseUrl,
                            accessToken = authToken,
                        )
                        ticketProperties.add(
                            endZoneProperty.getOrNull() ?: return Pair(null, (endZoneProperty.exceptionOrNull() as TicketingException).error),
                        )
                    }
                }

                // The returned ticket is the backend's ticket with its properties replaced by the
                // ones saved here. It is not put into the cache, which was evicted above.
                val newProduct = cachedProduct.copy(ticketProperties = ticketProperties)

                Pair<PersonalizationTicket?, TicketingError?>(newProduct, error)
            }
        }

        return entry
    }
    // endregion

    override suspend fun uploadPermitImage(
        event: EntitlementUploadData,
        authToken: String,
    ): Pair<List<Long>?, TicketingError?> {
        // Prefix removal clears every query-keyed list from requestTicketEntitlements. It also
        // clears CACHE_KEY_ENTITLEMENT, which begins with the same prefix.
        CacheStore.removeByPrefix(prefix = CACHE_KEY_ENTITLEMENT_ITEMS)

        return try {
            val firebaseEvent = PersonalizationModule.uploadTicketEntitlement(
                data = event,
                baseUrl = personalizationBackend.baseUrl,
                accessToken = authToken,
            )

            val data = firebaseEvent.getOrNull()
            val error = if (firebaseEvent.isSuccess) {
                null
            } else {
                (firebaseEvent.exceptionOrNull() as TicketingException).error
            }

            // An error object inside a successful response is only logged. The ids are still
            // returned with no TicketingError.
            data?.error?.let { uploadError ->
                logger.debug {
                    "UploadTicketEntitlementImageRequest Error: " +
                        "${uploadError.message} MessageID: ${uploadError.messageId}"
                }
            }
            // On failure the list is empty rather than null, unlike the other methods here.
            return if (error == null && data != null) {
                Pair<List<Long>, TicketingError?>(data.ids, error)
            } else Pair<List<Long>, TicketingError?>(emptyList(), error)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger.error(e) { "UploadTicketEntitlementImageRequest failed" }
            Pair<List<Long>, TicketingError?>(emptyList(), e.toInternalError())
        }
    }

    /**
     * Uses app.error.ErrorCode, not the ticketing.error.ErrorCode passed to fromErrorCode in
     * requestTicketEntitlements.
     */
    private fun Throwable.toInternalError() = TicketingError.create(
        code = ErrorCode.InternalError.code,
        message = this.message ?: "",
    )

    /**
     * An empty list gives "", so no empty "$filter=&" part is produced. For example,
     * ["ID","Usage"] with "," and prefix "$select=" gives "$select=ID,Usage&".
     */
    private fun List<String>.buildPayload(separator: CharSequence, prefix: CharSequence, postfix: CharSequence): String {
        return if (this.isNotEmpty()) {
            return joinToString(prefix = prefix, separator = separator, postfix = postfix)
        } else {
            ""
        }
    }

    /**
     * CACHE_KEY_ENTITLEMENT_ITEMS is a prefix of CACHE_KEY_ENTITLEMENT and of every key built in
     * requestTicketEntitlements, so one removeByPrefix clears them all.
     */
    companion object {
        private const val CACHE_KEY_FAV = "Shop/FavouriteProducts"
        private const val CACHE_KEY_SAVED_EXTERNAL_PRODUCTS = "Personalization/savedExternalProducts"
        private const val CACHE_KEY_ENTITLEMENT = "Personalization/OData/TicketEntitlements"
        private const val CACHE_KEY_ENTITLEMENT_ITEMS = "Personalization/OData/TicketEntitlement"
    }
}
