/*
 * Exception whose NavigationError defaults to tripNoLongerPossible when none is given.
 */
package app.navigation

class ProtocolError(error: NavigationError = NavigationError.tripNoLongerPossible): ApiException(error)
