package ticketing.http

import http.ResponseError

/**
 * An EFA response that reports a failed request in an error object of the shop's form.
 */
interface EfaErrorResponse {
    val error: ResponseError?
}
