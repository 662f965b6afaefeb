package app.navigation

/**
 * NavigationException subtype carrying the given NavigationError, catchable on its own.
 */
class ParseError(error: NavigationError): NavigationException(error)
