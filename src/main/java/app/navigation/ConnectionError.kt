package app.navigation

/**
 * NavigationException subtype carrying the given NavigationError, catchable on its own.
 */
class ConnectionError(error: NavigationError): NavigationException(error)
