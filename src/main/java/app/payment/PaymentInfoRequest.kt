package app.payment

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig

@Serializable
@SerialName("net.belteria.payment.api.API.Customer.PaymentInfo.Request")
data class PaymentInfoRequest(
    /** Skips the cached payment info and asks the backend again */
    val forceReload: Boolean = false,
) {
    /** Authentication token */
    @Transient var token: String = ""
        private set

    /** Returns a copy carrying the given token */
    fun withToken(token: String) = copy().also { it.token = token }

    override fun toString(): String = "Request(forceReload=$forceReload)"

    companion object {
        /** @param str a JSON string like `{"forceReload": true}` */
        fun parse(str: String): PaymentInfoRequest = JsonConfig.json.decodeFromString(str)
    }
}
