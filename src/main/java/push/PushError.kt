package push

import app.device.jsonWithModule
import app.error.BelteriaError
import app.error.CommonError
import app.error.ErrorCode
import kotlinx.serialization.Serializable

@Serializable
class PushError(
    override val code: Int,
    override val message: String)
    : BelteriaError() {

    override val tag: String = "net.example.push"

    /**
     * The code is the ErrorReason ordinal, so reordering that enum changes the codes of new and
     * serialized errors.
     */
    constructor(pushErrorCode: ErrorReason) : this(pushErrorCode.ordinal, "")
    constructor(pushErrorCode: ErrorReason, message: String) : this(pushErrorCode.ordinal, message)

    public override fun toJson(): String = jsonWithModule.encodeToString(serializer(), this)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PushError) return false
        if (code != other.code) return false
        if (message != other.message) return false
        return true
    }

    override fun hashCode(): Int {
        var result = code.hashCode()
        result = 31 * result + message.hashCode()
        return result
    }

    override fun toString(): String {
        return "PushError(code=$code, message=$message)"
    }

    companion object {
        // Network failures map to common error codes, anything else becomes an unknown push error.
        fun fromThrowable(e: Throwable): BelteriaError = when {
            e.toString().contains("java.net.UnknownHostException") -> toFailure(
                e,
                ErrorCode.NoInternetConnection
            )
            e.toString().contains("java.net.SocketTimeoutException") -> toFailure(
                e,
                ErrorCode.RequestTimeOut
            )
            e.toString().contains("java.io.IOException") -> toFailure(
                e,
                ErrorCode.NoInternetConnection
            )
            e.toString().contains("NSURLErrorTimedOut") -> toFailure(
                e,
                ErrorCode.RequestTimeOut
            )
            e.toString().contains("NSURLErrorNotConnectedToInternet") -> toFailure(
                e,
                ErrorCode.NoInternetConnection
            )
            // Checks run in order, so the specific NSURL timeout and connection cases must stay
            // above this domain-wide match.
            e.toString().contains("NSURLErrorDomain") -> toFailure(
                e,
                ErrorCode.NoInternetConnection
            )
            else -> PushError(ErrorReason.Unknown, e.message ?: "")
        }

        /**
         * A null message becomes empty; the CommonError code comes from ErrorCode.code, not an
         * ordinal.
         */
        private fun toFailure(e: Throwable, code: ErrorCode) = CommonError(code.code, e.message ?: "")
    }
}
