/*
 * Wraps GET calls to the EFA service, one suspend function per response type, and turns each
 * outcome into a Result of that type, so callers see no exception other than cancellation. Each
 * function reads the shared client from HttpClientHolder, decodes the body straight into its
 * response type, then checks that body's error object and maps it into a TicketingError through
 * the private code extension. Thrown transport or decoding failures take a separate path: they are
 * logged under HttpLogTag and converted with TicketingError.fromThrowable. The object keeps no
 * state of its own, so no call depends on another having run first.
 */
package ticketing.http

import app.ticketing.efa.MunicipalitiesResponse
import app.ticketing.efa.MunicipalityStopsResponse
import app.ticketing.efa.ProductInstanceResponse
import app.ticketing.efa.StopTariffResponse
import app.ticketing.efa.StopZoneResponse
import app.ticketing.efa.TariffAreaResponse
import app.ticketing.efa.TariffScopeResponse
import app.ticketing.efa.TicketDetailsResponse
import app.ticketing.efa.TicketProductResponse
import app.ticketing.efa.TicketTypeResponse
import efa.http.response.RelationsForOrigDestResponse
import io.ktor.client.call.body
import io.ktor.client.request.get
import ticketing.error.TicketingError
import ticketing.error.failure
import ticketing.error.fromThrowable
import http.ResponseError
import kotlin.coroutines.cancellation.CancellationException

/** The EFA's error number: the MessageId of the error object. */
private val ResponseError.code: Int get() = messageId

/**
 * HTTP requests to the EFA service.
 *
 * Each function performs a GET request on the given URL and decodes the body.
 * A response that carries an error is returned as a failure; any thrown error
 * is logged and returned as a failure as well.
 */
internal object EfaModule {

    /**
     * The error check runs only after a successful decode, so a well-formed body holding an error
     * object still becomes a failure; for example, an error with MessageId 42 and message "x"
     * yields Result.failure(TicketingError(42, "x")).
     */
    suspend fun requestMunicipalities(url: String): Result<MunicipalitiesResponse> {
        try{
            // The client is read inside try, so an exception from HttpClientHolder while getting
            // it is also logged and returned as a failure rather than thrown.
            val client = HttpClientHolder.httpClient
            // body throws when the payload cannot be decoded into MunicipalitiesResponse, which
            // sends control to the Throwable branch and skips the error check.
            return client.get(url)
                .body<MunicipalitiesResponse>()
                .let { response ->
                    val error = response.error
                    // A non-null error wins even if the rest of the body holds data; the number
                    // passed on is the error's messageId, read through the code extension.
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<MunicipalitiesResponse>(response)
                }
        } catch (e: CancellationException) {
            // This clause must stay before catch Throwable, which would otherwise swallow
            // cancellation, log it and return a failure, so a cancelled caller would keep running
            // instead of stopping.
            throw e
        }catch (e: Throwable){
            // Only thrown failures are logged; error objects that arrive inside a decoded body are
            // returned without logging.
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            // The exception is handed to fromThrowable unchanged, so the resulting code and
            // message are decided there, not in this module.
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Follows the same decode, error-check and catch path as requestMunicipalities, typed to
     * MunicipalityStopsResponse.
     */
    suspend fun requestMunicipalityStops(url: String): Result<MunicipalityStopsResponse> {
        try {
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<MunicipalityStopsResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<MunicipalityStopsResponse>(response)
                }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the calling coroutine reaches its parent unchanged
            // instead of becoming a Result.
            throw e
        } catch (e: Throwable) {
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to ProductInstanceResponse; the decoded instance is returned as is on
     * success.
     */
    suspend fun requestProductInstance(url: String): Result<ProductInstanceResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<ProductInstanceResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<ProductInstanceResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Unlike the other functions, this one reaches the error object through a safe cast to
     * EfaErrorResponse instead of a property of its declared response type.
     */
    suspend fun requestRelationOrigDest(url: String): Result<RelationsForOrigDestResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<RelationsForOrigDestResponse>()
                .let { response ->
                    // Only responses that can carry an error are checked for one
                    val error = (response as? EfaErrorResponse)?.error
                    // When the decoded object is not an EfaErrorResponse the cast gives null, so
                    // this line returns success without any error check.
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<RelationsForOrigDestResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to StopTariffResponse.
     */
    suspend fun requestStopTariff(url: String): Result<StopTariffResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<StopTariffResponse>()
                .let { response ->
                    val error = response.error
                    // With error null, the whole decoded StopTariffResponse is wrapped in success;
                    // with an error whose MessageId is 7, the failure carries code 7 and the
                    // error's message.
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<StopTariffResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to StopZoneResponse; a body that fails to decode is logged and returned as
     * a failure.
     */
    suspend fun requestStopZone(url: String): Result<StopZoneResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<StopZoneResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<StopZoneResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to TariffAreaResponse.
     */
    suspend fun requestTariffArea(url: String): Result<TariffAreaResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<TariffAreaResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<TariffAreaResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            // The logger receives the exception itself, and no request URL is added to the log
            // call.
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to TariffScopeResponse.
     */
    suspend fun requestTariffScope(url: String): Result<TariffScopeResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<TariffScopeResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<TariffScopeResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to TicketDetailsResponse.
     */
    suspend fun requestTicketDetails(url: String): Result<TicketDetailsResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<TicketDetailsResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<TicketDetailsResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to TicketProductResponse.
     */
    suspend fun requestTicketProduct(url: String): Result<TicketProductResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<TicketProductResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<TicketProductResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }

    /**
     * Same flow, typed to TicketTypeResponse; like every function here, it returns exactly one
     * Result per call and throws only on cancellation.
     */
    suspend fun requestTicketType(url: String): Result<TicketTypeResponse> {
        try{
            val client = HttpClientHolder.httpClient
            return client.get(url)
                .body<TicketTypeResponse>()
                .let { response ->
                    val error = response.error
                    if(error != null) Result.failure(TicketingError(error.code, error.message)) else Result.success<TicketTypeResponse>(response)
                }
        } catch (e: CancellationException) {
            throw e
        }catch (e: Throwable){
            HttpClientHolder.logger.e(e, tag = HttpLogTag)
            return Result.failure(ticketing.error.TicketingError.fromThrowable(e))
        }
    }
}
