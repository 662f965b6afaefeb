/*
 * Exception that passes the given NavigationError to ApiException.
 */
package app.navigation

class StateError(error: NavigationError): ApiException(error)
