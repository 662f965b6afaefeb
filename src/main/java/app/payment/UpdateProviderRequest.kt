package app.payment

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig
import payment.data.AddressData
import payment.data.PaymentMethod
import payment.data.PaymentMethodData

@Serializable()
data class UpdateProviderRequest  (
    val providerName: String,
    val organization: String?,
    val organizationId: Long?,
    val client: String?,
    val clientId: Long?,
    val subjectId: String?,
    val paymentMethod: PaymentMethod?,
    val paymentProviderName: String?,
    val sendEmail: Boolean?,
    val isAuthenticated: Boolean?,
    val transactionType: TransactionType?,
    val address: AddressData?,
    val paymethod: PaymentMethodData?,
) {
    /**
     * Left out of the JSON and settable only through withToken, so a freshly decoded request
     * always has an empty token.
     */
    @Transient
    var token: String = ""
        private set

    companion object {
        fun parse(jsonString: String): UpdateProviderRequest {
            val json = JsonConfig.json // 使用统一的 Json 配置
            return json.decodeFromString(serializer(), jsonString) // 自动使用类的 serializer
        }
    }

    fun withToken(token: String): UpdateProviderRequest {
        // copy() does not carry token, so it is set on the copy; the original request is left
        // unchanged.
        return this.copy().apply { this.token = token }
    }
}
