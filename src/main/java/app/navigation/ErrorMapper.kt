/*
 * Turns a NavigationError into a NavigationException subtype by matching its code against the
 * companion's predefined errors.
 */
package app.navigation

internal object ErrorMapper {

    /**
     * Only code is compared, so a copy from withTag still maps the same way; an unmatched code
     * such as 7 falls back to a plain NavigationException.
     */
    fun toException(error: NavigationError): NavigationException = when (error.code) {
        NavigationError.Unauthorized.code -> ConnectionError(error)
        NavigationError.RequestTimeOut.code -> StateError(error)
        NavigationError.NoInternet.code -> RecoverableError(error)
        NavigationError.SerializationError.code -> ParseError(error)
        NavigationError.InternalError.code -> FatalError(error)
        NavigationError.TripNoLongerPossible.code -> ProtocolError(error)
        else -> NavigationException(error)
    }
}
