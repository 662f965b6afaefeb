package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig
import payment.data.PaymentMethod

/**
 * The serial name, not the class name, is what polymorphic JSON matches, so changing it breaks
 * compatibility.
 */
@Serializable
@SerialName("net.belteria.payment.api.API.Customer.FavourPaymentMethod.Request")
data class FavourPaymentMethodRequest(
    val customerId: String,
    val paymentMethod: PaymentMethod,
    val paymethodId: String,
    val providerName: String,
    val userId: Long,
) {
    /** Authentication token */
    @Transient var token: String = ""
        /**
         * Only withToken sets this, on a copy, so the original request keeps its own token.
         */
        private set

    /** Returns a copy carrying the given token */
    fun withToken(token: String) = copy().also { it.token = token }

    override fun toString(): String = "Request(customerId=$customerId, paymentMethod=$paymentMethod, paymethodId=$paymethodId, providerName=$providerName, userId=$userId)"

    companion object {
        /** @param str a JSON string with this structure:
         * ```
         * {
         *    "customerId": "CUS_ID",
         *    "paymentMethod": PAYMENT_METHOD,
         *    "paymethodId": "PAY_ID",
         *    "providerName": "PROVIDER_NAME",
         *    "userId": USER_ID
         * }
         * ```
         */
        fun parse(str: String): FavourPaymentMethodRequest = JsonConfig.json.decodeFromString(str)
    }
}
