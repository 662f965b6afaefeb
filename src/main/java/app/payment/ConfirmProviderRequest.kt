package app.payment

import payment.data.PaymentMethod
import payment.JsonConfig
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.ConfirmProvider.Request")
public data class ConfirmProviderRequest(
    public val providerName: String,
    public val organization: String?,
    public val organizationId: Long?,
    public val client: String?,
    public val clientId: Long?,
    public val subjectId: String?,
    public val paymentMethod: PaymentMethod?,
    public val paymentProviderName: String?,
    public val sendEmail: Boolean?,
    public val isAuthenticated: Boolean?,
    public val transactionType: TransactionType?,
) {
    // Not serialized; set on a copy through withToken
    @Transient
    public var token: String = ""
        /**
         * The private setter means a token can only be set through withToken, which works on a
         * copy, never on this instance.
         */
        private set

    /**
     * copy() takes only constructor properties, so the original keeps its own token.
     */
    fun withToken(token: String): ConfirmProviderRequest =
        copy().also { it.token = token }

    /**
     * Handwritten so token stays out of logged output. Keep it out when adding fields.
     */
    override fun toString(): String =
        "Request(providerName=" + providerName + ", organization=" + organization + ", organizationId=" +
            organizationId + ", client=" + client + ", clientId=" + clientId + ", subjectId=" + subjectId +
            ", paymentMethod=" + paymentMethod + ", paymentProviderName=" + paymentProviderName +
            ", sendEmail=" + sendEmail + ", isAuthenticated=" + isAuthenticated +
            ", transactionType=" + transactionType + ")"

    companion object {
        /**
         * Token is not part of the JSON, so a decoded request needs withToken.
         */
        fun parse(str: String): ConfirmProviderRequest = JsonConfig.json.decodeFromString(str)
    }
}
