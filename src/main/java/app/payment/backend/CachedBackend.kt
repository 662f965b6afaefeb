/*
 * Wraps another PaymentRepository and keeps customer payment info responses in the shared
 * CacheStore for one minute. Each entry is keyed by a SHA-256 hash of the request token. All other
 * calls pass straight to the wrapped backend. After tokenize or delete succeeds, every payment
 * info entry is cleared, so the next lookup fetches fresh data.
 */
package app.payment.backend

import app.payment.ConfirmProviderRequest
import app.payment.ConfirmProviderResponse
import app.payment.DeletePaymethodIdRequest
import app.payment.DeletePaymethodIdResponse
import app.payment.FavourPaymentMethodRequest
import app.payment.FavourPaymentMethodResponse
import app.payment.PaymentInfoRequest
import app.payment.PaymentInfoResponse
import app.payment.PaymentProviderResponse
import app.payment.PaymentRepository
import app.payment.ReactivateProviderRequest
import app.payment.ReactivateProviderResponse
import app.payment.TokenizeRequest
import app.payment.TokenizeResponse
import app.payment.UpdateProviderRequest
import app.ticket.CacheStore
import java.security.MessageDigest
import kotlin.time.Duration.Companion.minutes

internal class CachedBackend(
    private val backend: PaymentRepository,
) : PaymentRepository {
    override suspend fun customerPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse> {
        // Serves a cached entry unless forceReload is set. A forced reload skips the read but
        // still refreshes the entry after a successful fetch. A failed fetch is not cached and
        // leaves any older entry in place.
        val cacheKey = cacheKey(request)
        val cached = CacheStore.get<PaymentInfoResponse>(cacheKey)
        CacheStore.logger.debug { "get($cacheKey) = $cached" }
        if (cached != null && !request.forceReload) {
            return Result.success(cached)
        }
        return backend.customerPaymentInfo(request).onSuccess {
            // The TTL is passed in whole seconds, so one minute gives 60.
            CacheStore.putWithTtl(cacheKey, it, 1.minutes.inWholeSeconds.toInt())
        }
    }

    /**
     * Update, confirm, reactivate and favour do not clear the cache, so cached info can lag behind
     * them until its TTL runs out.
     */
    override suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse> = backend.updateProvider(request)
    override suspend fun customerTokenize(request: TokenizeRequest): Result<TokenizeResponse> = backend.customerTokenize(request).onSuccess {
        // A new token changes the payment info, so drop every cached entry of it
        CacheStore.removeByPrefix("CustomerPaymentInfo;")
    }

    override suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse> = backend.confirmProvider(request)
    override suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse> = backend.reactivateProvider(request)
    override suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse> = backend.deletePaymethodId(request).onSuccess {
        // A deleted method changes the payment info, so drop every cached entry of it
        CacheStore.removeByPrefix("CustomerPaymentInfo;")
    }
    override suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse> = backend.favourPaymentMethod(request)

    /**
     * The key is this prefix plus 64 hex characters. The prefix must stay equal to the one passed
     * to removeByPrefix, or invalidation stops matching.
     */
    private fun cacheKey(request: PaymentInfoRequest) = "CustomerPaymentInfo;${sanitizeKey(request.token)}"

    // Key part derived from the whole token as a SHA-256 digest, so the raw token never appears in a key
    private fun sanitizeKey(token: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(token.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
