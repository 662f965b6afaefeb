package app.navigation

/**
 * NavigationException subtype carrying the given NavigationError, catchable on its own.
 */
class StateError(error: NavigationError): NavigationException(error)
