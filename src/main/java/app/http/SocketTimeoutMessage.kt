package app.http

object SocketTimeoutMessage : () -> Any {

    /**
     * Fixed log text for a socket timeout, in the () -> Any form.
     */
    override fun invoke(): Any {

        return "SocketTimeoutException"
    }

}
