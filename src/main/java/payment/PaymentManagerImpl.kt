package payment

import app.device.Environment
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

/**
 * Adapts each PaymentRepository call into a PaymentManager.Result. Every request is sent with the
 * current token attached.
 */
internal class PaymentManagerImpl(
    private val backend: PaymentRepository,
    val context: Environment
) : PaymentManager {

    /**
     * Starts empty and is read at call time, so a new value applies only to calls made after it is
     * set.
     */
    override var token: String = ""

    /**
     * On success, value holds the payload and error is null. On failure, value is null and error
     * comes from the PaymentException. A failure carrying any other exception type makes the cast
     * throw ClassCastException out of this call.
     */
    override suspend fun getPaymentInfo(request: PaymentInfoRequest): PaymentManager.Result<PaymentInfoResponse> =
        backend.customerPaymentInfo(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = PaymentInfoResponse.serializer() }
        }

    override suspend fun updateProvider(request: UpdateProviderRequest): PaymentManager.Result<PaymentProviderResponse> =
        backend.updateProvider(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = PaymentProviderResponse.serializer() }
        }

    override suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): PaymentManager.Result<FavourPaymentMethodResponse> =
        backend.favourPaymentMethod(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = FavourPaymentMethodResponse.serializer() }
        }

    override suspend fun reactivateProvider(request: ReactivateProviderRequest): PaymentManager.Result<ReactivateProviderResponse> =
        backend.reactivateProvider(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = ReactivateProviderResponse.serializer() }
        }

    override suspend fun confirmProvider(request: ConfirmProviderRequest): PaymentManager.Result<ConfirmProviderResponse> =
        backend.confirmProvider(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = ConfirmProviderResponse.serializer() }
        }

    override suspend fun getTokenizeUrl(request: TokenizeRequest): PaymentManager.Result<TokenizeResponse> =
        backend.customerTokenize(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = TokenizeResponse.serializer() }
        }

    override suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): PaymentManager.Result<DeletePaymethodIdResponse> =
        backend.deletePaymethodId(request.withToken(token)).let { result ->
            PaymentManager.Result(
                value = result.getOrNull(),
                error = if (result.isSuccess) null else (result.exceptionOrNull() as PaymentException).error
            ).also { it.serializer = DeletePaymethodIdResponse.serializer() }
        }
}
