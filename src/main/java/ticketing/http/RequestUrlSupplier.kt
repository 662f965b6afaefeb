package ticketing.http

/**
 * Wraps the url as a message supplier for the logger.
 */
class RequestUrlSupplier(private val url: String) : () -> Any {
    override fun invoke(): Any = url
}
