package payment

/**
 * Convenience extension to create a failed [Result] directly from a [PaymentError].
 *
 * ```kotlin
 * Result.failure(PaymentError.internalError())
 * ```
 */
public fun <T> Result.Companion.failure(error: PaymentError): Result<T> =
    failure(PaymentException(error))
