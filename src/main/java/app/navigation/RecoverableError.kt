/*
 * Wraps a NavigationError as RecoverableError, the NavigationException subtype set apart from
 * FatalError.
 */
package app.navigation

public class RecoverableError(error: NavigationError) : NavigationException(error)
