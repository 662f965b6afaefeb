package ticketing.http

import http.ResponseError

/**
 * A shop or EFA response body: a failed call carries its error in the body, even with HTTP 200.
 */
interface ApiResponse {
    val error: ResponseError?
}
