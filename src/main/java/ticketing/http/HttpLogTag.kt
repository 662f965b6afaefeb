package ticketing.http

/**
 * The message logged with a failed request's exception.
 */
object HttpLogTag : () -> Any {
    override fun invoke(): Any = "HTTP request failed"
}
