package ticketing.error

/**
 * Creates a [TicketingError] tagged as a product data form error.
 */
public fun TicketingError.Companion.productDataFormError(
    code: Int,
    message: String
): TicketingError {
    // The tag, not the code, marks this as a form error, so the same code can mean something else
    // under another tag.
    return TicketingError(code, message, "net.belteria.ticketing.ProductDataFormError")
}
