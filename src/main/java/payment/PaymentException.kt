package payment

/**
 * A [Throwable] wrapper around a [PaymentError].
 *
 * The original error can be recovered via [error].
 */
public class PaymentException(public val error: PaymentError) : Exception(
    "${error.tag}: ${error.code}. ${error.message}"
)
