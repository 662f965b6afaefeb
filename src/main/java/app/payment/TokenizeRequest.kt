package app.payment

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import payment.JsonConfig

@Serializable()
data class TokenizeRequest(
    val providerName: String
) {
    /**
     * Left out of the JSON; copy() drops it, so withToken sets it on the new instance and the
     * receiver keeps its own.
     */
    @Transient
    var token: String = ""
        private set

    companion object {
        fun parse(jsonString: String): TokenizeRequest {
            val json = JsonConfig.json // 使用统一的 Json 配置
            return json.decodeFromString(serializer(), jsonString) // 自动使用类的 serializer
        }
    }

    fun withToken(token: String): TokenizeRequest {
        return this.copy().apply { this.token = token }
    }
}
