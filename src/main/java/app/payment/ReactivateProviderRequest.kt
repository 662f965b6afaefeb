/*
 * Asks the backend to reactivate one of the customer's payment providers. The token is not part of
 * the serialized body; withToken attaches it to a copy.
 */
package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig
import payment.data.PaymentMethod

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.ReactivateProvider.Request")
data class ReactivateProviderRequest(
    val providerName: String,
    val organization: String?,
    val organizationId: Long?,
    val client: String?,
    val clientId: Long?,
    val paymentMethod: PaymentMethod?,
    val transactionType: TransactionType?,
) {
    /** Authentication token */
    @Transient var token: String = ""
        /**
         * Only code inside the class can set it, and withToken is the only place shown that does.
         */
        private set

    /** Returns a copy carrying the given token */
    fun withToken(token: String) = copy().also { it.token = token }

    /**
     * The token is left out, so printing a request does not show it.
     */
    override fun toString(): String = "Request(providerName=$providerName, organization=$organization, " +
        "organizationId=$organizationId, client=$client, clientId=$clientId, paymentMethod=$paymentMethod, " +
        "transactionType=$transactionType)"

    companion object {
        /**
         * Decodes with the shared JsonConfig.json settings; because the token is transient, a
         * parsed request has no token until withToken is called.
         */
        fun parse(str: String): ReactivateProviderRequest = JsonConfig.json.decodeFromString(str)
    }
}
