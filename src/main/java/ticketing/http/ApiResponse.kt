package ticketing.http

import http.ResponseError

/** A backend response whose body may carry the service's error object instead of data. */
interface ApiResponse {
    val error: ResponseError?
}
