package payment

/**
 * A [Throwable] wrapper around a [PaymentError].
 *
 * The original error can be recovered via [error].
 */
public class PaymentException(public val error: PaymentError) : Exception(
    "${error.tag}: ${error.code}. ${error.message}"
)

/** The name the payment mappers cast a failure's exception to. */
public typealias ErrorException = PaymentException
