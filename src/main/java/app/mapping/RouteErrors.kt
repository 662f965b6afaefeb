/*
 * Wraps a controller error as a failed Result holding a RouteException.
 */
package app.mapping

import app.controller.Error

internal fun <T> Result.Companion.wrapError(error: Error): Result<T> =
    failure(RouteException(error))
