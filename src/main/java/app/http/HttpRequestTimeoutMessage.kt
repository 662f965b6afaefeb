/*
 * Supplies the fixed log text "HttpRequestTimeoutException" each time it is invoked.
 */
package app.http

object HttpRequestTimeoutMessage : () -> Any {

    override fun invoke(): Any {

        return "HttpRequestTimeoutException"
    }

}
