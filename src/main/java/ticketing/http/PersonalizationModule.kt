package ticketing.http

import codec.ImageDecoder
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.forms.append
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.utils.io.core.writeFully
import app.device.JsonProvider
import model.EntitlementUploadResponse
import model.FavouriteProductsResponse
import model.TicketEntitlementsResponse
import personalization.Annotation
import personalization.PersonalizationTicket
import personalization.TicketProperty
import personalization.toEntitlementData
import app.ticketing.api.EntitlementUploadData
import kotlin.coroutines.cancellation.CancellationException

/**
 * Groups suspend functions that each make one authenticated HTTP call on the shared
 * HttpClientHolder.httpClient and return a Result. The object holds no state of its own, so calls
 * can be made in any order.
 */
object PersonalizationModule {

    /**
     * Fetches ticket entitlements with their Ticket expanded and a fixed set of fields selected.
     * An error object in the decoded body becomes a TicketingError failure built from its
     * messageId and message. Unlike requestTicketEntitlements, the documents are returned exactly
     * as the server sent them.
     */
    suspend fun requestTicketPermissions(
        baseUrl: String,
        accessToken: String
    ): Result<TicketEntitlementsResponse> {
        try {
            val client = HttpClientHolder.httpClient
            // The OData query is written into the path string, with each $ escaped so Kotlin does
            // not read $expand or $select as a string template.
            val finalUrl = UrlBuilder.buildUrl(
                baseUrl,
                "/OData/TicketEntitlement/?\$expand=Ticket&\$select=ID,UserID,Created,Annotation,EligibleUntil,EligibleFrom,Approved,Usage,Status"
            )

            // body() decodes the response into TicketEntitlementsResponse. If the payload does not
            // match, it throws, and the generic catch below turns that into a failure.
            val response: TicketEntitlementsResponse = client.get {
                url(finalUrl)
                bearerAuth(accessToken)
            }.body()

            //Search for errors
            response.error?.let { error ->
                return Result.failure(
                    TicketingError(
                        code = error.messageId,
                        message = error.message
                    )
                )
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Logs the exception with the EmptyStringSupplier tag, then wraps it with
            // TicketingError.fromThrowable, so callers get a failed Result instead of an
            // exception.
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }


    /**
     * baseUrl is used as the complete request URL and is not passed through UrlBuilder. The caller
     * must therefore supply the full entitlement endpoint.
     */
    suspend fun requestTicketEntitlements(
        baseUrl: String,
        accessToken: String
    ): Result<TicketEntitlementsResponse> {
        // The try is used as an expression so that success and failure both land in result. Only a
        // success is then reshaped by the map below.
        val result: Result<TicketEntitlementsResponse> = try {
            val client = HttpClientHolder.httpClient

            val response: TicketEntitlementsResponse = client.get {
                url(baseUrl)
                bearerAuth(accessToken)
            }.body()

            //Search for errors
            val error = response.error
            // A missing error object is the only success condition. Any non-null error yields a
            // failure even if entitlements were also returned.
            if (error == null) {
                Result.success(response)
            } else {
                Result.failure(
                    TicketingError(
                        code = error.messageId,
                        message = error.message
                    )
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            Result.failure(TicketingError.fromThrowable(e))
        }

        // Runs only on success. Each entitlement's documents list merges the singular document
        // first, then every entitlementDocument entry, skipping empty strings; both source fields are
        // then nulled. Example: document "a" with entitlementDocument ["", "b"] gives documents ["a",
        // "b"].
        return result.map { response ->
            val entitlements = response.entitlements.map { entitlement ->
                val documents = mutableListOf<String>()
                //Try to set it as singular, if it is available
                entitlement.document?.let { if (it.isNotEmpty()) documents.add(it) }
                //Try to set it as plural
                entitlement.entitlementDocument?.forEach { documentInfo ->
                    if (documentInfo.document.isNotEmpty()) documents.add(documentInfo.document)
                }

                //Set result, the merged list replaces both sources
                entitlement.copy(documents = documents, document = null, entitlementDocument = null)
            }

            // copy keeps every other field of the response and replaces only the entitlements list
            // with the merged versions.
            response.copy(entitlements = entitlements)
        }
    }

    /**
     * Uploads an entitlement as a multipart form POST to the TicketEntitlement path. The form
     * holds an optional JSON Annotation part plus one file part per image, and the decoded
     * EntitlementUploadResponse is checked for an error object.
     */
    suspend fun uploadTicketEntitlement(
        data: EntitlementUploadData,
        baseUrl: String,
        accessToken: String
    ): Result<EntitlementUploadResponse> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(baseUrl, "TicketEntitlement")

            val response: EntitlementUploadResponse = client.submitFormWithBinaryData(
                url = finalUrl,
                formData = formData {
                    // The Annotation part is added only when annotationValue or ticket is
                    // non-null. Its type comes from the first image's mimeType. With an empty
                    // images list, first() throws NoSuchElementException, which the catch below
                    // returns as a failure.
                    if (data.annotationValue != null || data.ticket != null) {
                        append(
                            key = "Annotation",
                            value = JsonProvider.json.encodeToString(
                                Annotation.serializer(),
                                Annotation(
                                    type = data.images.first().mimeType.value,
                                    ticketType = data.annotationValue,
                                    text = data.annotationValue,
                                    ticketData = data.ticket?.toEntitlementData()
                                )
                            )
                        )
                    }

                    //Iterate for each img and add it to the formdata
                    data.images.forEachIndexed { index, imgInfo ->
                        HttpClientHolder.logger.debug { "element.data=${imgInfo.data}" }

                        // Each image's data is decoded into raw bytes before being appended. A
                        // decoding exception aborts the whole upload and ends up as a failed
                        // Result.
                        val byteArray = ImageDecoder.decode(imgInfo.data)
                        HttpClientHolder.logger.debug { "bytearray size=${byteArray.size}" }

                        // Every image goes under the same "files" key, with a filename taken from
                        // its list position. With three images the parts are named
                        // entitlement0.jpg, entitlement1.jpg and entitlement2.jpg.
                        append(
                            key = "files",
                            filename = "entitlement$index.jpg"
                        ) {
                            // writeFully copies the entire byte array into the part body.
                            writeFully(byteArray)
                        }
                    }
                }

            ) {
                // This trailing block configures the request after the form data is built; it only
                // adds the bearer token.
                bearerAuth(accessToken)
            }.body()

            //Search for errors
            response.error?.let { error ->
                return Result.failure(
                    TicketingError(
                        code = error.messageId,
                        message = error.message
                    )
                )
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * POSTs the ticket as JSON to OData/Ticket and returns the ticket object the server sends
     * back.
     */
    suspend fun saveFavouriteProduct(
        favouriteTicket: PersonalizationTicket,
        baseUrl: String,
        accessToken: String
    ): Result<PersonalizationTicket> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(baseUrl, "OData/Ticket")

            val response: PersonalizationTicket = client.post {
                url(finalUrl)
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(favouriteTicket)
            }.body<PersonalizationTicket>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                // The error check runs only if the decoded object implements ApiResponse.
                // Otherwise the cast yields null and the response is returned as a success
                // unchanged.
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * Sends the same kind of request as saveFavouriteProduct: a JSON POST of the given ticket to
     * OData/Ticket, decoded back into PersonalizationTicket.
     */
    suspend fun saveExternalProduct(
        externalTicket: PersonalizationTicket,
        baseUrl: String,
        accessToken: String
    ): Result<PersonalizationTicket> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(baseUrl, "OData/Ticket")

            val response = client.post {
                url(finalUrl)
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(externalTicket)
            }.body<PersonalizationTicket>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                // As in the other save calls, the error field is consulted only when the response
                // is an ApiResponse.
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * POSTs a TicketProperty as JSON to OData/TicketProperty and returns the decoded
     * TicketProperty.
     */
    suspend fun saveTicketProperty(
        ticketProperty: TicketProperty,
        baseUrl: String,
        accessToken: String
    ): Result<TicketProperty> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(baseUrl, "OData/TicketProperty")

            val response: TicketProperty = client.post {
                url(finalUrl)
                bearerAuth(accessToken)
                contentType(ContentType.Application.Json)
                setBody(ticketProperty)
            }.body<TicketProperty>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                // A non-null error in an ApiResponse return value exits the whole function early
                // with a failure.
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * Lists tickets whose Usage equals 0, sorted by Created ascending. The query asks the server
     * for a total count and skips no records.
     */
    suspend fun requestFavouriteProducts(
        baseUrl: String,
        accessToken: String

    ): Result<FavouriteProductsResponse> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(
                baseUrl,
                "/OData/Ticket/?\$count=true&\$filter=(Usage eq 0)&\$orderby=Created asc&\$skip=0"
            )

            // The response is decoded as FavouriteProductsResponse, and its error field is then
            // checked through the ApiResponse cast below.
            val response: FavouriteProductsResponse = client.get {
                url(finalUrl)
                bearerAuth(accessToken)
            }.body<FavouriteProductsResponse>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * Lists tickets whose Usage equals 2 with their TicketProperty expanded, newest first by
     * Created, with a count and no skipped records. It uses the same response type as
     * requestFavouriteProducts.
     */
    suspend fun requestSavedExternalProducts(
        baseUrl: String,
        accessToken: String

    ): Result<FavouriteProductsResponse> {
        try {
            val client = HttpClientHolder.httpClient
            val finalUrl = UrlBuilder.buildUrl(
                baseUrl,
                "OData/Ticket/?\$expand=TicketProperty&\$count=true&\$filter=(Usage eq 2)&\$orderby=Created desc&\$skip=0"
            )

            val response: FavouriteProductsResponse = client.get {
                url(finalUrl)
                bearerAuth(accessToken)
            }.body<FavouriteProductsResponse>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                // An error object in an ApiResponse result becomes a TicketingError failure;
                // otherwise the list is returned as is.
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * Sends a DELETE to ticketUrl exactly as given, without UrlBuilder, so the caller must pass
     * the ticket's full resource URL. The response body is read as a raw string.
     */
    suspend fun deleteSavedExternalProduct(
        ticketUrl: String,
        accessToken: String
    ): Result<String> {
        try {
            val client = HttpClientHolder.httpClient

            // Reading the body as String skips JSON decoding, so an empty or non-JSON reply still
            // produces a success.
            val response: String = client.delete {
                url(ticketUrl)
                bearerAuth(accessToken)
            }.body<String>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            return Result.success(response)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }

    /**
     * Issues the same request as deleteSavedExternalProduct: a bearer-authenticated DELETE to the
     * supplied URL, returning the body text.
     */
    suspend fun deleteFavouriteProduct(
        ticketUrl: String,
        accessToken: String
    ): Result<String> {
        try {
            val client = HttpClientHolder.httpClient

            val response: String = client.delete {
                url(ticketUrl)
                bearerAuth(accessToken)
            }.body<String>()

            //Search for errors
            (response as? ApiResponse)?.apply {
                this.error?.let { error ->
                    return Result.failure(
                        TicketingError(
                            code = error.messageId,
                            message = error.message
                        )
                    )
                }
            }

            // Reaching here means the DELETE completed and its body was read; that text is passed
            // back to the caller unchanged.
            return Result.success(response)
        } catch (e: CancellationException) {
            // Cancellation is rethrown here too, so a cancelled coroutine stops instead of
            // receiving a failure Result.
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(throwable = e, tag = EmptyStringSupplier)
            return Result.failure(TicketingError.fromThrowable(e))
        }
    }
}
