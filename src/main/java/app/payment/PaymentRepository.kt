package app.payment

import app.device.Environment
import app.payment.backend.CachedBackend
import app.payment.backend.CheckAuthorizationMiddleware
import app.payment.backend.HTTPBackend
import app.payment.backend.MockPaymentBackend
import payment.PaymentManager

interface PaymentRepository {

  suspend fun customerPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse>
  suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse>
  suspend fun customerTokenize(request: TokenizeRequest): Result<TokenizeResponse>
  suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse>
  suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse>
  suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse>
  suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse>

  companion object PaymentRepositoryFactory {

    // The backend is wrapped in the optional cache, and CheckAuthorizationMiddleware is always the
    // outermost layer. Every call therefore passes through it before any cached result is reached.
    internal fun createRepository(
      configuration: PaymentManager.Configuration,
      context: Environment,
    ): PaymentRepository {
      // The mock backend takes precedence, so baseUrl and context go unused when useMockBackend is
      // set. enableCaching applies to either backend.
      return if (configuration.useMockBackend) {
        MockPaymentBackend()
      } else {
        HTTPBackend(configuration.baseUrl, context)
      }
        .let { if (configuration.enableCaching) CachedBackend(it) else it
        }.let(::CheckAuthorizationMiddleware)
    }
  }
}
