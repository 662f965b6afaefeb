package app.navigation

internal object ErrorMapper {

    /**
     * Matches on code only, so message and tag never change the type; unknown codes get the base
     * class.
     */
    fun toException(error: NavigationError): NavigationException = when (error.code) {
        NavigationError.Unauthorized.code -> ParseError(error)
        NavigationError.RequestTimeOut.code -> StateError(error)
        NavigationError.NoInternet.code -> RecoverableError(error)
        NavigationError.SerializationError.code -> ConnectionError(error)
        NavigationError.InternalError.code -> FatalError(error)
        NavigationError.TripNoLongerPossible.code -> ProtocolError(error)
        else -> NavigationException(error)
    }
}
