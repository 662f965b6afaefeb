package app.navigation

/**
 * Without an argument the error defaults to NavigationError.TripNoLongerPossible.
 */
class ProtocolError(error: NavigationError = NavigationError.TripNoLongerPossible): NavigationException(error)
