/*
 * Serves PaymentRepository calls from an in-memory map of providers keyed by provider name.
 * customerTokenize and updateProvider create a provider the first time its name is seen.
 * confirmProvider and reactivateProvider only change providers that already exist, and
 * customerPaymentInfo reports the map as it stands at that moment. Every method returns
 * Result.success, so an unknown provider or pay method shows up only as flags inside the response.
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
import payment.data.AllCustomerResult
import payment.data.CustomerResult
import payment.data.PayMethod
import payment.data.PaymentMethod
import payment.data.Status

/**
 * Answers from memory instead of a backend: providers start as New when tokenized or updated and
 * become Active when confirmed or reactivated; pay methods added by an update can be favoured or
 * deleted. Nothing is kept beyond this instance.
 */
internal class MockPaymentBackend : PaymentRepository {

    /**
     * A pay method held in memory; its id is what favourPaymentMethod and deletePaymethodId match
     * against.
     */
    private class Method(val id: String, val method: PaymentMethod?, var favorite: Boolean = false)
    private class Provider(var status: Status, val methods: MutableList<Method> = mutableListOf())

    /**
     * linkedMapOf keeps providers in the order they were first used, so customerPaymentInfo lists
     * them in that order.
     */
    private val providers = linkedMapOf<String, Provider>()
    /**
     * Source of pay method ids; the ids are unique across all providers of this instance, e.g.
     * mock-1, then mock-2.
     */
    private var nextId = 1

    /**
     * Builds one AllCustomerResult per provider. The active flag is derived from the status, and
     * the first method added is passed as the provider's payment method. Each stored Method
     * becomes a PayMethod that carries the provider's current status.
     */
    override suspend fun customerPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse> =
        Result.success(PaymentInfoResponse(null, providers.map { (name, provider) ->
            AllCustomerResult(name, provider.status == Status.Active, CustomerResult(
                provider.status, null, null, provider.methods.firstOrNull()?.method, null, name, null,
                provider.methods.map { PayMethod(it.id, false, it.favorite, it.id, provider.status, it.method) },
                false, null
            ))
        }, emptyList()))

    override suspend fun customerTokenize(request: TokenizeRequest): Result<TokenizeResponse> {
        // getOrPut keeps an existing provider and its status, so tokenizing an Active provider
        // again does not reset it to New.
        providers.getOrPut(request.providerName) { Provider(Status.New) }
        return Result.success(TokenizeResponse(false, "mock://tokenize/${request.providerName}", false, true))
    }

    override suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse> {
        val provider = providers.getOrPut(request.providerName) { Provider(Status.New) }
        // A method is added only when the request carries a paymethod. Its own paymentMethod is
        // used first, with the request's as the fallback. nextId++ uses the current number and
        // then advances it.
        request.paymethod?.let { provider.methods += Method("mock-${nextId++}", it.paymentMethod ?: request.paymentMethod) }
        return Result.success(PaymentProviderResponse(false, null, false, false, true))
    }

    override suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse> {
        // Only a known provider becomes Active; an unknown name leaves the map unchanged.
        val provider = providers[request.providerName]?.also { it.status = Status.Active }
        // The two flags are always opposites: the first is true for an unknown provider, the
        // second for a confirmed one.
        return Result.success(ConfirmProviderResponse(provider == null, provider != null))
    }

    override suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse> {
        // Same rule as confirmProvider: only a known provider is set Active.
        val provider = providers[request.providerName]?.also { it.status = Status.Active }
        return Result.success(ReactivateProviderResponse(provider == null, null, false, false, provider != null))
    }

    override suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse> =
        Result.success(DeletePaymethodIdResponse(providers.values.any { p -> p.methods.removeAll { it.id == request.paymethodId } }))

    override suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse> {
        // An unknown provider gives an empty list, so found is false and nothing changes.
        val methods = providers[request.providerName]?.methods.orEmpty()
        val found = methods.any { it.id == request.paymethodId }
        // Setting every method's flag leaves the chosen one as the only favourite. When the id is
        // not found, the earlier favourites stay as they were.
        if (found) methods.forEach { it.favorite = it.id == request.paymethodId }
        return Result.success(FavourPaymentMethodResponse(found))
    }
}
