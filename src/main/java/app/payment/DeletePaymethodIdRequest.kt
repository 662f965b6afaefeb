package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig

/**
 * The serial name identifies this type in polymorphic JSON, so renaming it breaks existing
 * payloads.
 */
@Serializable
@SerialName("net.belteria.payment.api.API.Customer.DeletePaymethodId.Request")
data class DeletePaymethodIdRequest(
    val providerName: String?,
    val organization: String?,
    val organizationId: Long?,
    val client: String?,
    val clientId: Long?,
    val paymethodId: String?,
) {
    /** Authentication token */
    @Transient var token: String = ""
        /**
         * Only withToken can set this, and because it is transient it stays empty after parse.
         */
        private set

    /** Returns a copy carrying the given token */
    fun withToken(token: String) = copy().also { it.token = token }

    /**
     * Output is labelled Request and leaves out the token.
     */
    override fun toString(): String = "Request(providerName=$providerName, organization=$organization, organizationId=$organizationId, client=$client, clientId=$clientId, paymethodId=$paymethodId)"

    companion object {
        /** @param str a JSON string with this structure:
         * ```
         * {
         *   "providerName": "PROVIDER_NAME",
         *   "organization": "ORGANIZATION",
         *   "organizationId": "ORGANIZATION_ID",
         *   "client": "CLIENT",
         *   "clientId": "CLIENT_ID",
         *   "paymethodId": "PAYMETHOD_ID"
         * }
         *
         * ```
         */
        fun parse(str: String): DeletePaymethodIdRequest = JsonConfig.json.decodeFromString(str)
    }
}
