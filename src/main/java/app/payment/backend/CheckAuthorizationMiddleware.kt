package app.payment.backend

import app.logging.LoggerFactory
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
import io.ktor.http.HttpHeaders
import payment.PaymentError
import payment.failure

/**
 * Rejects requests without an authorization token before they reach [backend].
 */
class CheckAuthorizationMiddleware(
    private val backend: PaymentRepository
) : PaymentRepository {

    private val logger = LoggerFactory.getLogger("Payment")

    /**
     * Only presence is checked: null, empty and whitespace-only tokens are refused here, and any
     * other string passes straight to [backend] unexamined.
     */
    override suspend fun customerPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse> =
        if (request.token.isNullOrBlank()) {
            // The method name is a string literal, so keep it in step if the method is renamed, or
            // the log will name the old method.
            logger.log(TokenRequiredMessage("customerPaymentInfo"))
            // The failure is returned as a Result rather than thrown, and [backend] is never
            // called, so no repository work happens for a request without a token.
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.customerPaymentInfo(request)
        }

    override suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse> =
        if (request.token.isNullOrBlank()) {
            // Every override repeats the same guard. A new repository method needs its own copy to
            // be covered.
            logger.log(TokenRequiredMessage("updateProvider"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.updateProvider(request)
        }

    override suspend fun customerTokenize(request: TokenizeRequest): Result<TokenizeResponse> =
        if (request.token.isNullOrBlank()) {
            logger.log(TokenRequiredMessage("customerTokenize"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.customerTokenize(request)
        }

    override suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse> =
        if (request.token.isNullOrBlank()) {
            logger.log(TokenRequiredMessage("confirmProvider"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.confirmProvider(request)
        }

    override suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse> =
        if (request.token.isNullOrBlank()) {
            logger.log(TokenRequiredMessage("reactivateProvider"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.reactivateProvider(request)
        }

    override suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse> =
        if (request.token.isNullOrBlank()) {
            logger.log(TokenRequiredMessage("deletePaymethodId"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.deletePaymethodId(request)
        }

    override suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse> =
        if (request.token.isNullOrBlank()) {
            logger.log(TokenRequiredMessage("favourPaymentMethod"))
            Result.failure(PaymentError.missingAuthorization(HttpHeaders.Authorization))
        } else {
            backend.favourPaymentMethod(request)
        }
}
