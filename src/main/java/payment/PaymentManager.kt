package payment

import app.payment.ConfirmProviderRequest
import app.payment.ConfirmProviderResponse
import app.payment.DeletePaymethodIdRequest
import app.payment.DeletePaymethodIdResponse
import app.payment.FavourPaymentMethodRequest
import app.payment.FavourPaymentMethodResponse
import app.payment.PaymentInfoRequest
import app.payment.PaymentInfoResponse
import app.payment.PaymentProviderResponse
import app.payment.ReactivateProviderRequest
import app.payment.ReactivateProviderResponse
import app.payment.TokenizeRequest
import app.payment.TokenizeResponse
import app.payment.UpdateProviderRequest
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement

interface PaymentManager {
    suspend fun getPaymentInfo(request: PaymentInfoRequest): Result<PaymentInfoResponse>
    suspend fun updateProvider(request: UpdateProviderRequest): Result<PaymentProviderResponse>
    suspend fun favourPaymentMethod(request: FavourPaymentMethodRequest): Result<FavourPaymentMethodResponse>
    suspend fun reactivateProvider(request: ReactivateProviderRequest): Result<ReactivateProviderResponse>
    suspend fun confirmProvider(request: ConfirmProviderRequest): Result<ConfirmProviderResponse>
    suspend fun getTokenizeUrl(request: TokenizeRequest): Result<TokenizeResponse>
    var token: String
    suspend fun deletePaymethodId(request: DeletePaymethodIdRequest): Result<DeletePaymethodIdResponse>

    class Result<T>(
        private val value: T?,
        private val error: PaymentError?
    ) {
        // Serializer for [value], used by toMessage()
        lateinit var serializer: KSerializer<T>

        // Null fields are left out rather than written as null, so with neither value nor error
        // the output is "{}".
        fun toMessage(): String {
            return buildJsonObject {
                // valueSerializer is read only when value is non-null, so it must be set before
                // toMessage() in that case, or an UninitializedPropertyAccessException is thrown.
                value?.let {
                    put("value", JsonConfig.json.encodeToJsonElement(serializer, it))
                }
                error?.let {
                    put("error", JsonConfig.json.encodeToJsonElement(it))
                }
            }.toString()
        }
    }

    @Serializable
    data class Configuration(
        val baseUrl: String,
        val enableLogging: Boolean = false,
        val enableCaching: Boolean = true,
        val useMockBackend: Boolean = false
    ) {
        companion object {
            /**
             * baseUrl has no default, so input without it fails to decode, while the three flags
             * fall back to their defaults when absent.
             */
            fun parse(str: String): Configuration {
                val json = JsonConfig.json
                return json.decodeFromString<Configuration>(str)
            }
        }
    }
}
