/*
 * Exception that passes the given NavigationError to ApiException.
 */
package app.navigation

class ConnectionError(error: NavigationError): ApiException(error)
