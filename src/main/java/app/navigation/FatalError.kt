/*
 * Wraps a NavigationError as FatalError, the NavigationException subtype set apart from
 * RecoverableError.
 */
package app.navigation

public class FatalError(error: NavigationError) : NavigationException(error)
