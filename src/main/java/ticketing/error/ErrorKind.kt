package ticketing.error

/**
 * The codes of the product data form errors ([productDataFormError]): they are told apart from
 * the [ErrorCode]s by the form error's tag, not by their numbers.
 */
public enum class ErrorKind(public val code: Int) {
    NotValidEfaId(1),
    NoMatchingProduct(2),
    AreaRestrictionNotMet(3),
    EmptyAreaNumber(4),
    EmptyPriceLevel(5),
    EmptyValidFromDate(6),
    UseQuotaIsLessThanOne(7),
}
