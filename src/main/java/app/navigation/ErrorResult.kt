/*
 * Builds a failed Result straight from a NavigationError through ErrorMapper.
 */
package app.navigation

internal fun <T> Result.Companion.failure(error: NavigationError): Result<T>
        = Result.failure(ErrorMapper.toException(error))
