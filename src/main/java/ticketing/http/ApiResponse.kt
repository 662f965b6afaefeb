package ticketing.http

import http.ResponseError

/** A shop response whose body may carry the server's error. */
interface ApiResponse {
    val error: ResponseError?
}
