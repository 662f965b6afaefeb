/*
 * Gives each error name a fixed integer, read through code.
 */
package app.error

public enum class ErrorCode(public val code: Int) {
    InternalError(1),
    NoInternetConnection(3),
    RequestTimeOut(4),
    Unauthorized(9),
    AccessTokenExpired(10);

    public companion object
}
