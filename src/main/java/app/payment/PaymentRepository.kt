package app.payment

import app.device.Environment
import app.payment.backend.CachedBackend
import app.payment.backend.CheckAuthorizationMiddleware
import app.payment.backend.HttpPaymentBackend
import app.payment.backend.MockPaymentBackend
import payment.PaymentManager

interface PaymentRepository {

  suspend fun startPayment(input: PaymentInfoRequest): Result<PaymentInfoResponse>
  suspend fun updateProvider(input: UpdateProviderRequest): Result<PaymentProviderResponse>
  suspend fun fetchPaymentStatus(input: TokenizeRequest): Result<PaymentStatusResponse>
  suspend fun fetchTransactionDetails(input: TransactionDetailsRequestInput): Result<TransactionDetailsResponse>
  suspend fun cancelPayment(input: PaymentInputCancel): Result<PaymentCancelResult>
  suspend fun refundPayment(input: RefundInput): Result<RefundResult>
  suspend fun confirmPayment(input: ConfirmInput): Result<ConfirmResult>

  companion object PaymentRepositoryFactory {

    // The backend is wrapped in the optional cache, and CheckAuthorizationMiddleware is always the
    // outermost layer. Every call therefore passes through it before any cached result is reached.
    internal fun createRepository(
      configuration: PaymentManager.Configuration,
      context: Environment,
    ): PaymentRepository {
      // The mock backend takes precedence, so baseUrl and context go unused when useMockBackend is
      // set. useCache applies to either backend.
      return if (configuration.useMockBackend) {
        MockPaymentBackend()
      } else {
        HttpPaymentBackend(configuration.baseUrl, context)
      }
        .let { if (configuration.useCache) CachedBackend(it) else it
        }.let(::CheckAuthorizationMiddleware)
    }
  }
}
