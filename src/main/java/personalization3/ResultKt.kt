/*
 * Helpers that build failed Results whose exception is always an ErrorException, so callers can
 * read a LibError from any failure.
 */
package personalization3

import personalization.api.LibError

fun <T> Result.Companion.fromThrowable(ex: Throwable): Result<T> {
    return if (ex is ErrorException)
        Result.failure(ex)
    else
        Result.failure(ErrorException(LibError.internalError(ex.message?:"")))
}

fun <T> Result.Companion.fromError(error: LibError): Result<T> {
    return Result.failure(ErrorException(error))
}

fun <T> Result.Companion.failureOf(error: LibError): Result<T> = fromError(error)
