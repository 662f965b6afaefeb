package app.mapping

import app.controller.Error

/**
 * Keeps the Error so callers can inspect it after catching. The message is taken from it.
 */
class RouteException(val error: Error) : Exception(error.message)

/** The name the nearby-stop lookup throws. */
typealias ApiException = RouteException
