/*
 * Exception that passes the given NavigationError to ApiException.
 */
package app.navigation

class ParseError(error: NavigationError): ApiException(error)
